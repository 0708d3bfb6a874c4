package com.zenmerex.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** A tap-to-act row with a title and an optional icon and subtitle. */
class PickerAction(
    val title: String,
    val icon: ImageVector? = null,
    val subtitle: String? = null,
    val onClick: () -> Unit,
)
