/*
 * Compose modifier element that builds an EdgeHoverNode carrying the hover callback.
 */
package com.zenmerex.app.platform

import androidx.compose.ui.node.ModifierNodeElement

/** Element that reports pointer enter/exit through [onHover]. */
internal data class EdgeHoverElement(
    val onHover: (Boolean) -> Unit,
) : ModifierNodeElement<EdgeHoverNode>() {
    override fun create(): EdgeHoverNode = EdgeHoverNode(onHover)
    /**
     * Reuses the existing node and only swaps in the newest callback.
     */
    override fun update(node: EdgeHoverNode) { node.onHover = onHover }
}
