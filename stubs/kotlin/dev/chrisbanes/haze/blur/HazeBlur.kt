// Stand-in for the haze blur module (not served by any registry here, beside the served haze core):
// the style is recorded, and the area is painted as a plain tinted translucent fill — as the
// effect does where blurring is unavailable: the fallback tint when one is given, else the tints.
package dev.chrisbanes.haze.blur

import androidx.compose.foundation.background
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.unit.Dp
import dev.chrisbanes.haze.HazeInput
import dev.chrisbanes.haze.HazePerformanceMode

/**
 * Only the tints and the fallback reach the painted background. blurRadius, noiseFactor,
 * backgroundColor, input and performanceMode are ignored, whereas the library blurs what lies
 * behind.
 */
class HazeColorEffect private constructor(val tint: Color) {
    companion object {
        fun tint(color: Color) = HazeColorEffect(color)
    }
}

class HazeBlurStyleScope internal constructor() {
    internal var background: Color = Color.Unspecified
    internal var effects: List<HazeColorEffect> = emptyList()
    internal var fallback: HazeColorEffect? = null

    fun backgroundColor(color: Color) { background = color }
    fun blurRadius(radius: Dp) {}
    fun noiseFactor(factor: Float) {}
    fun colorEffects(effects: List<HazeColorEffect>) { this.effects = effects }
    fun fallbackColorEffect(effect: HazeColorEffect) { fallback = effect }
}

class HazeBlurStyle(internal val block: HazeBlurStyleScope.() -> Unit)

/** The colour the stand-in paints: the tints stacked, or the fallback tint alone. */
internal fun HazeBlurStyleScope.fill(): Color =
    fallback?.tint ?: effects.fold(Color.Transparent) { acc, e -> e.tint.compositeOver(acc) }

fun Modifier.hazeBlur(input: HazeInput, style: HazeBlurStyle, performanceMode: HazePerformanceMode? = null): Modifier =
    background(HazeBlurStyleScope().apply(style.block).fill())
