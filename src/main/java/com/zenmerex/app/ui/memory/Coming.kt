/*
 * Bundles a title, body text and Compose vector icon into one immutable value.
 */
package com.zenmerex.app.ui.memory

import androidx.compose.ui.graphics.vector.ImageVector

internal class Coming(val title: String, val text: String, val icon: ImageVector)
