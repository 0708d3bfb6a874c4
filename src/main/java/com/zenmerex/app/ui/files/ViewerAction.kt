package com.zenmerex.app.ui.files

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One extra button for the viewer's bar: its [label], [icon] and what it does
 * [onClick]. `label` serves as both the tooltip text and the icon's content description.
 */
data class ViewerAction(val label: String, val icon: ImageVector, val onClick: () -> Unit)
