package com.zenmerex.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** An undo offer: message text, action label, what to run and an optional icon. */
class Undo(
    val text: String,
    val action: String,
    val run: () -> Unit,
    val icon: ImageVector? = null,
)
