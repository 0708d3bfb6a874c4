/*
 * Immutable snapshot of scroll flags, offset, viewport layout and generation number.
 */
package com.zenmerex.app.ui.chat

internal data class ScrollObservation(
    val scrolling: Boolean,
    val nearBottom: Boolean,
    val offset: Int,
    val layout: ChatViewport,
    val generation: Int,
)
