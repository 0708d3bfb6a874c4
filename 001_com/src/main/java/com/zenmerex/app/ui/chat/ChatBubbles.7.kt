package com.zenmerex.app.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import com.zenmerex.app.core.model.Reaction

// Helpers for the reactions bubble: the author label, the scale and alpha
// graphics layer, and the accessibility description.
private fun bubbleReactionAuthor(r: MessageReactions, re: Reaction): CharSequence =
    authorOf(re, r.agentName)

/**
 * One value drives both axes and the fade, so the bubble keeps its proportions.
 */
private fun applyBubbleScale(scale: Animatable<Float, AnimationVector1D>, layer: GraphicsLayerScope) {
    layer.scaleX = scale.value
    layer.scaleY = scale.value
    // Scale can leave 0..1 mid-animation, but alpha must stay within it: 1.08 scales up yet draws
    // fully opaque.
    layer.alpha = scale.value.coerceIn(0f, 1f)
}

private fun bubbleDescription(emoji: String, who: String, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = "$emoji — $who"
}
