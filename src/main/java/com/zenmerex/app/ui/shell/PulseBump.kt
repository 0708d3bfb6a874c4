/*
 * Plays the press pulse on one capsule's bump, where each animateTo suspends until it finishes, so
 * the spring back only starts after the rise.
 */
package com.zenmerex.app.ui.shell

import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

/**
 * The press pulse on the chosen capsule's bump:
 *
 *     a. up to 1.16 over 90 ms
 *     b. back to 1.0 on a soft spring
 */
internal suspend fun pulseBump(motion: CapsuleMotion, chosenIndex: Int) {
    val bump = motion.bump[chosenIndex]
    bump.animateTo(1.16f, tween(90))
    bump.animateTo(1f, spring(dampingRatio = 0.42f, stiffness = 520f))
}
