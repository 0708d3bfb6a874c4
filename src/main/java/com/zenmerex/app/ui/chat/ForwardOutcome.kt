package com.zenmerex.app.ui.chat

/** Result of a forward. */
class ForwardOutcome(
    val ok: Boolean,
    /** What to show the user. */
    val text: String,
    /** Whether to offer another try; by default only on failure. */
    val again: Boolean = !ok,
    val partial: Boolean = false,
)
