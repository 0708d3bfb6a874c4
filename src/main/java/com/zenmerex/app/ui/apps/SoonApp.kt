/*
 * Holds the same title, icon and colour pair as MiniApp, but has text in place of a Space.
 */
package com.zenmerex.app.ui.apps

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

class SoonApp(val title: String, val icon: ImageVector, val colors: Pair<Color, Color>,
              val text: String)
