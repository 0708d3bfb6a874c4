/*
 * Provides one shared, stateless instance that callers can pass wherever content taking a color is
 * expected.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color

// Empty composable content taking a color
internal object `ComposableSingletons$MessageViewsKt$lambda$1966566857$1` : Function3<Color, Composer, Int, Unit> {
    /**
     * Leaves the color, composer and change flags unread, so invoking it composes nothing.
     */
    override fun invoke(it: Color, composer: Composer, changed: Int) {
    }
}
