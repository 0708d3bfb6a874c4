package com.zenmerex.app.ui.chat

/** Callbacks for swiping the composer. */
class ComposerSwipe(
    val canSwipe: () -> Boolean,
    val onDrag: (delta: Float) -> Unit,
    val onDragEnd: (velocity: Float) -> Unit,
)
