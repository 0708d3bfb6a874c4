package com.zenmerex.app.ui.onboarding

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState

/** The host's step body: the live computer setup, or this device's finish screen. */
private fun hostStepBody(
    live: Boolean,
    computerSetup: (@Composable ColumnScope.() -> Unit)?,
    desktop: Boolean,
    signedIn: Boolean,
    existingContour: Boolean,
    connect: OnboardingConnect?,
    done: () -> Unit,
): @Composable ColumnScope.() -> Unit = {
    if (live) computerSetup!!(this)
    else if (desktop) DesktopFinish(signedIn, existingContour)
    else PhoneFinish(signedIn, connect, done)
}

/** The host's setup-only body: always the live computer setup. */
private fun hostSetupBody(
    computerSetup: (@Composable ColumnScope.() -> Unit)?,
): @Composable ColumnScope.() -> Unit = {
    computerSetup!!(this)
}

/** Adds a drag delta to the flow's accumulated drag distance. */
private fun flowDrag(dragged: MutableFloatState, delta: Float) {
    // Deltas keep their sign, so drags in opposite directions cancel.
    dragged.floatValue = dragged.floatValue + delta
}

/** Skip either jumps straight to the last step or finishes the flow. */
private fun flowSkip(skipToLast: Boolean, last: Int, onDone: () -> Unit, at: MutableIntState) {
    // Skipping to the last step leaves the flow open; otherwise the index is untouched and onDone
    // closes it.
    if (skipToLast) at.intValue = last else onDone()
}

/** Slides the next step in from the side of travel while the old one drifts the other way and fades. */
private fun AnimatedContentTransitionScope<Int>.flowTransition(): ContentTransform {
    // Equal indices count as backward, so re-targeting the same step slides from the left.
    val forward = targetState > initialState
    // Entering steps start a third of the width off to the side of travel; leaving ones drift only
    // a quarter the other way. At width 900 that is 300 in and 225 out. The old step fades in 200
    // ms, before the new one's 380 ms slide ends.
    return (slideInHorizontally(tween(380, easing = FastOutSlowInEasing)) { w -> if (forward) w / 3 else -w / 3 } +
        fadeIn(tween(300))) togetherWith
        (slideOutHorizontally(tween(300)) { w -> if (forward) -w / 4 else w / 4 } +
            fadeOut(tween(200)))
}
