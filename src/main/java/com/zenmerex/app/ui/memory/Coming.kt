package com.zenmerex.app.ui.memory

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private, so it can only be used inside this file.
 */
private class Coming(val title: String, val text: String, val icon: ImageVector)
