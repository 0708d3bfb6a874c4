package com.zenmerex.app.ui.chat

import androidx.compose.ui.graphics.vector.ImageVector

/** One entry in a scheduled-message ⋮ overflow menu. */
data class ScheduledAction(val label: String, val icon: ImageVector, val onClick: () -> Unit)
