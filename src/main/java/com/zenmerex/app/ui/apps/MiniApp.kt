/*
 * Groups a title, an icon, a pair of colours and a Space for one app entry.
 */
package com.zenmerex.app.ui.apps

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.zenmerex.app.ui.shell.Space

class MiniApp(val title: String, val icon: ImageVector, val colors: Pair<Color, Color>, val space: Space)
