package com.zenmerex.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

class RoundActionItem(
    val title: String,
    val icon: ImageVector,
    val onClick: () -> Unit,
    // Null when the item has no selected state.
    val selected: Boolean? = null,
    val hue: Hue? = null,
)
