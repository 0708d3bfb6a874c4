package com.zenmerex.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** An undo offer: message text, action label, what to run and an optional icon; the [UndoBar] shows it. */
data class Undo(
    val text: String,
    val action: String,
    val run: () -> Unit,
    val icon: ImageVector? = null,
)
