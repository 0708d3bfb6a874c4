// Stand-in for the haze glass module (not served by any registry here, beside the served haze core):
// the glass options are recorded, and the area is painted as a plain tinted translucent fill in the
// style's shape — no refraction, highlights or blur.
package dev.chrisbanes.haze.glass

import androidx.compose.foundation.background
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import dev.chrisbanes.haze.HazeInput

/**
 * Only shape and tint reach the painted fill. input, backgroundColor, optics, specularIntensity,
 * ambientResponse, chromaticAberrationStrength and the edge settings are accepted and ignored.
 */
sealed interface RefractionProfile {
    class Edge(val width: Dp) : RefractionProfile
}

class GlassStyleScope internal constructor() {
    internal var shape: Shape = RectangleShape
    internal var tint: Color = Color.Transparent

    fun shape(shape: Shape) { this.shape = shape }
    fun backgroundColor(color: Color) {}
    fun tint(color: Color) { tint = color }
    fun optics(
        refractionStrength: Float,
        depth: Float,
        thickness: Dp,
        blurRadius: Dp,
        lensing: Float,
        refractionProfile: RefractionProfile,
    ) {}
    fun specularIntensity(intensity: Float) {}
    fun ambientResponse(response: Float) {}
    fun chromaticAberrationStrength(strength: Float) {}
    fun edgeSoftness(softness: Dp) {}
    fun edgeShadow(color: Color) {}
}

class GlassStyle private constructor(private val blocks: List<GlassStyleScope.() -> Unit>) {
    /** This style with [block]'s settings applied after its own. */
    fun then(block: GlassStyleScope.() -> Unit) = GlassStyle(blocks + block)

    internal fun resolve() = GlassStyleScope().apply { blocks.forEach { it() } }

    companion object {
        val Regular = GlassStyle(emptyList())
        val Clear = GlassStyle(emptyList())
    }
}

fun Modifier.hazeGlass(input: HazeInput, style: GlassStyle): Modifier =
    style.resolve().let { background(it.tint, it.shape) }
