package com.zenmerex.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A trailing action on a row. [description] labels the icon.
 */
class RowIcon(
    val icon: ImageVector,
    val description: String,
    val onClick: () -> Unit,
)
