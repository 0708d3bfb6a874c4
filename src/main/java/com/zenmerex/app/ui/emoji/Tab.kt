/*
 * Holds one tab's id, icon and label, visible only within this file.
 */
package com.zenmerex.app.ui.emoji

import androidx.compose.ui.graphics.vector.ImageVector

private class Tab(val id: String, val icon: ImageVector, val label: String)
