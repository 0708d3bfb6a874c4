package com.zenmerex.app.ui

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.ui.unit.IntOffset

/**
 * Motion for the hierarchy-detail transitions.
 */

/** Depth transitions run on a spring, never a fixed-duration tween. */
private val slide = spring<IntOffset>(
    dampingRatio = Spring.DampingRatioNoBouncy,
    stiffness = 600f,
    visibilityThreshold = IntOffset(1, 1),
)

/**
 * Forward (drill into detail): the detail slides in from the trailing edge over
 * the list, which slides 25% parallax under it. Reverse (back out): the mirror.
 * [opaque] drops the fades so both panes stay solid.
 */
fun <S> AnimatedContentTransitionScope<S>.depthTransition(
    forward: Boolean,
    opaque: Boolean = false,
): ContentTransform {
    // Opaque turns these fades into no-ops so the sliding panes never show through each other.
    val enter = if (opaque) EnterTransition.None else fadeIn(tween(160))
    val exit = if (opaque) ExitTransition.None else fadeOut(tween(160))
    // The offset lambdas get the pane width w in pixels. On a 400px pane, the entering detail
    // starts at +400px (fully off the trailing edge) and the list ends at -100px. On reverse, the
    // list starts at -100px and the detail leaves to +400px.
    val transform = if (forward) {
        (slideInHorizontally(slide) { w -> w } + fadeIn(tween(160))) togetherWith
            (slideOutHorizontally(slide) { w -> -w / 4 } + exit)
    } else {
        (slideInHorizontally(slide) { w -> -w / 4 } + enter) togetherWith
            (slideOutHorizontally(slide) { w -> w } + exit)
    }
    // The incoming pane draws above the outgoing one on forward, below it on
    // reverse, so the detail pane is always on top.
    transform.targetContentZIndex = if (forward) 1f else -1f
    return transform
}

/**
 * In-place leaf handover: the new content fades in while the old one is cut
 * after the fade, so the swap reads as one dissolve.
 */
fun <S> AnimatedContentTransitionScope<S>.handoverTransition(): ContentTransform =
    fadeIn(tween(180)) togetherWith fadeOut(snap(delayMillis = 180))

/**
 * Section swap: a lateral dissolve, no directional slide — sections are
 * siblings, not depths.
 */
fun <S> AnimatedContentTransitionScope<S>.sectionTransition(): ContentTransform =
    fadeIn(tween(180, delayMillis = 40)) togetherWith fadeOut(tween(120))
