package com.zenmerex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified

import com.zenmerex.app.ui.theme.LocalAppTokens

import dev.chrisbanes.haze.HazeInput
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.blur.HazeBlurStyle
import dev.chrisbanes.haze.blur.HazeColorEffect
import dev.chrisbanes.haze.glass.GlassStyle
import dev.chrisbanes.haze.glass.RefractionProfile
import dev.chrisbanes.haze.glass.hazeGlass
import dev.chrisbanes.haze.blur.hazeBlur
import dev.chrisbanes.haze.hazeSource

import kotlin.math.max

/** The app-wide glass settings. */
val LocalGlass = staticCompositionLocalOf { GlassPrefs() }

/** Per-zone overrides of [LocalGlass]. */
val LocalGlassZones = staticCompositionLocalOf { GlassZones() }

private const val DEFAULT_GLASS_OPACITY = 0.35f

internal fun glassSurfaceAlpha(
  glass: GlassPrefs,
  minOpacity: Float,
  on: Boolean = glass.on,
): Float {
  // Glass that is off gets a fully opaque tint.
  if (!on) return 1f
  // The opacity floor scales with how far the user's opacity is from the 0.35 default, by a ratio
  // held to 0.8–1.2. With opacity 0.35 and minOpacity 0.6, the floor is 0.6 and the result is 0.08
  // + 0.6 × 0.84 = 0.584.
  val floor = minOpacity * ((glass.opacity / DEFAULT_GLASS_OPACITY).coerceIn(0.8f, 1.2f))
  val effective = max(glass.opacity, floor)
  // An effective opacity of 0 still gives a 0.08 tint, and 1 gives exactly the 0.92 cap. The tint
  // never reaches 1, so the backdrop always shows a little.
  return (0.08f + effective * 0.84f).coerceIn(0f, 0.92f)
}

/**
 * Transparency of a glass surface in [zone], from the zone's opacity: `0` opaque → `1` clear.
 */
@Composable
fun glassClear(zone: GlassZone): Float =
  1f - LocalGlassZones.current.of(LocalGlass.current, zone).opacity

/**
 * The alpha for a bar's tint for a glass `alpha` and [clear] ([glassClear]): the clearer the glass, the lighter the tint,
 * never below 0.2 and never above 0.97.
 */
fun barTintAlpha(alpha: Float, clear: Float): Float =
  (alpha * (0.55f + 0.9f * (1f - clear.coerceIn(0f, 1f)))).coerceIn(0.2f, 0.97f)

/**
 * The agent bubble's own glass settings. Off, a bubble is a plain opaque block.
 */
val LocalBubbleGlass = staticCompositionLocalOf { GlassPrefs() }

val LocalGlassState = staticCompositionLocalOf<HazeState?> { null }

private val LocalGlassLevel = staticCompositionLocalOf { 2f }

private const val GLASS_VEIL_LEVEL = 1.5f

/** Registers this content as a haze source of [LocalGlassState] when glass (app-wide or for bubbles) is on. */
@Composable
fun Modifier.glassSource(zIndex: Float = 0f): Modifier {
  val state = LocalGlassState.current ?: return this
  // Bubble glass blurs the same state, so content must be a source whenever either setting is on,
  // even with app glass off.
  val on = if (LocalGlass.current.on) true else LocalBubbleGlass.current.on
  return if (on) hazeSource(state, zIndex) else this
}

/**
 * Marks this content as a glass shelf: a glass source one level above the inherited one, filled with [color].
 * Glass surfaces inside it that blur the same state composite over that fill instead of blurring.
 */
@Composable
fun GlassLayer(
  color: Color,
  modifier: Modifier = Modifier,
  content: @Composable BoxScope.() -> Unit,
) {
  // Each nested shelf is a source one zIndex above the enclosing one; the outermost starts at 3,
  // above the veil's 1.5.
  val level = LocalGlassLevel.current + 1f
  Box(modifier.glassSource(level).background(color)) {
    CompositionLocalProvider(
      LocalGlassFloor provides GlassFloor(color, LocalGlassState.current),
      LocalGlassLevel provides level,
    ) {
      content()
    }
  }
}

/** The blur shelf this content sits on (if any); [glassSurface] skips the blur for a child of the same shelf. */
val LocalGlassFloor = staticCompositionLocalOf<GlassFloor?> { null }

/**
 * A glass veil drawn only where glass is active: [picture] is faded in by [shown], `0` hidden → `1` opaque, and clipped to
 * [shape]. When [pictureWidth] is specified the picture is pinned to that width from the start edge; otherwise it fills the width.
 */
@Composable
fun GlassVeil(
  shown: Float,
  modifier: Modifier = Modifier,
  shape: Shape = RectangleShape,
  pictureWidth: Dp = Dp.Unspecified,
  picture: @Composable Modifier.() -> Unit,
) {
  // Nothing is composed when the veil is hidden or there is no glass here.
  if (shown <= 0f || !glassHere()) return
  Box(
    modifier
      .glassSource(GLASS_VEIL_LEVEL)
      .graphicsLayer { alpha = shown.coerceAtMost(1f) }
      .clip(shape),
  ) {
    picture(
      (if (pictureWidth.isSpecified) {
          Modifier
            .wrapContentWidth(Alignment.Start, unbounded = true)
            .width(pictureWidth)
        } else {
          Modifier.fillMaxWidth()
        })
        .fillMaxHeight(),
    )
  }
}

/**
 * Content layered above a glass shelf: drops the inherited [LocalGlassFloor], so its glass surfaces blur instead of
 * compositing over the shelf's fill.
 */
@Composable
fun OverLayers(content: @Composable () -> Unit) {
  // Surfaces inside look up no shelf, so each one blurs on its own.
  CompositionLocalProvider(LocalGlassFloor provides null, content = content)
}

/** Whether [prefs] has glass on and there is a glass state to blur here. */
@Composable
fun glassHere(prefs: GlassPrefs = LocalGlass.current): Boolean =
  prefs.on && LocalGlassState.current != null

/**
 * Fills this with [color] in [shape]: opaque when glass is off or there is no glass state; composited over the shelf's fill
 * when sitting on a shelf of the same state; otherwise a frosted blur ([GlassMode.Frost]) or refracting glass tinted by [color].
 * [bleed] drops the refraction band and the edge effects, for surfaces that run past the screen edges.
 */
@Composable
fun Modifier.glassSurface(
  shape: RoundedCornerShape,
  color: Color,
  minOpacity: Float = 0f,
  glass: GlassPrefs = LocalGlass.current,
  bleed: Boolean = false,
  zone: GlassZone? = null,
): Modifier {
  val zoned = LocalGlassZones.current.of(glass, zone)
  val state = LocalGlassState.current
  if (!zoned.on || state == null) return background(color, shape)
  val tint = color.copy(alpha = glassSurfaceAlpha(zoned, minOpacity, on = true))
  // Frost maps linearly to blur radius: frost 0.5 → 30dp.
  val blur = (zoned.frost * 60f).dp
  // Only a shelf of the very same HazeState counts. A shelf of another state still leads to a real
  // blur.
  val floor = LocalGlassFloor.current?.takeIf { it.state === state }
  // On a matching shelf, the tint is flattened over the shelf's fill instead of blurring it.
  if (floor != null) return background(tint.compositeOver(floor.color), shape)
  // The haze background is the colour at full alpha; only the tint carries the translucency.
  val base = color.copy(alpha = 1f)
  return when (zoned.mode) {
    GlassMode.Frost ->
      clip(shape).hazeBlur(
        HazeInput.Sources(state),
        HazeBlurStyle {
          backgroundColor(base)
          blurRadius(blur)
          noiseFactor(0.06f)
          colorEffects(listOf(HazeColorEffect.tint(tint)))
        },
      )
    else -> {
      val style = if (zoned.kind == GlassKind.Clear) GlassStyle.Clear else GlassStyle.Regular
      hazeGlass(
        HazeInput.Sources(state),
        style.then {
          shape(shape)
          backgroundColor(base)
          tint(tint)
          val clear = zoned.kind == GlassKind.Clear
          // Width of the refracting edge band; none when bleeding past the screen edges.
          val band = if (bleed) 0f else zoned.refraction.coerceIn(0f, 96f)
          optics(
            refractionStrength = if (band <= 0f) 0f else zoned.bend.coerceIn(0f, 1f),
            depth = if (clear) 0.35f else 0.15f,
            thickness = if (clear) 56.dp else 48.dp,
            blurRadius = if (clear) blur * 0.35f else blur,
            lensing = if (clear && band > 0f) 0.76f else 0f,
            refractionProfile = RefractionProfile.Edge(band.dp),
          )
          val shine = zoned.highlights.coerceIn(0f, 1f)
          specularIntensity(shine)
          ambientResponse(shine * 0.6f)
          // Chromatic aberration is left at the style's value when bleeding or when dispersion is
          // zero or negative.
          if (!bleed && zoned.dispersion > 0f) {
            chromaticAberrationStrength(zoned.dispersion.coerceIn(0f, 1f))
          }
          if (bleed) {
            edgeSoftness(0.dp)
            edgeShadow(Color.Transparent)
          }
        },
      )
    }
  }
}

/**
 * A bar backed by [glassSurface], laid out 16dp past its start, end and top so the glass bleeds beyond the screen edges.
 */
@Composable
fun Modifier.glassBar(color: Color, zone: GlassZone = GlassZone.Panels): Modifier =
  this
    .layout { measurable, constraints ->
      val out = 16.dp.roundToPx()
      val w = constraints.maxWidth
      val h = constraints.maxHeight
      // The child is measured 2 × 16dp wider and 16dp taller, then placed 16dp up and to the
      // start. It overhangs the start, end and top but not the bottom, while the bar still reports
      // its own w × h.
      val p = measurable.measure(Constraints.fixed(w + 2 * out, h + out))
      layout(w, h) { p.place(-out, -out) }
    }
    .glassSurface(RoundedCornerShape(0.dp), color, bleed = true, zone = zone)

/**
 * Content drawn on top of glass, such as a modal: clears the glass state, the bar insets and the bar glass, so nothing inside
 * blurs the backdrop again.
 */
@Composable
fun OnGlass(content: @Composable () -> Unit) {
  // With no state here, every glassSurface inside falls back to an opaque background.
  CompositionLocalProvider(
    LocalGlassState provides null,
    LocalBarInsets provides BarInsets(),
    LocalBarGlass provides null,
    content = content,
  )
}

/**
 * A container card that picks up the bubble glass style: the opaque tonal [Surface] by default, or a [glassSurface] panel when
 * bubble glass is on here. Used for the agent's message bubbles.
 */
@Composable
fun AgentSurface(
  modifier: Modifier = Modifier,
  shape: RoundedCornerShape,
  color: Color,
  onClick: (() -> Unit)? = null,
  content: @Composable () -> Unit,
) {
  val glass = LocalBubbleGlass.current
  val on = glassHere(glass)
  // The bubble adds no glassSource of its own.
  val accent =
    if (on) Modifier.glassSurface(shape, color, glass = glass)
    else Modifier
  val m = modifier.then(accent)
  // With glass on, the Surface paints nothing, so the glass tint is the only fill. Content colour
  // still follows the original colour.
  val fill = if (on) Color.Transparent else color
  val content_ = contentColorFor(color)
  if (onClick != null) {
    Surface(onClick, m, shape = shape, color = fill, contentColor = content_, content = content)
  } else {
    Surface(m, shape = shape, color = fill, contentColor = content_, content = content)
  }
}

/**
 * Floating glass: a soft drop shadow, a glass fill (or a vertical gradient when glass is off here or the shape isn't rounded),
 * [glassShine] and a 1dp rim. Dark follows the app tokens, falling back to the theme's surface luminance.
 */
@Composable
fun Modifier.floatingGlass(
  shape: Shape,
  elevation: Dp = FLOATING_GLASS_ELEVATION,
): Modifier {
  val tokens = LocalAppTokens.current
  // Without app tokens, a surface luminance below 0.5 counts as dark.
  val dark = tokens?.dark ?: (MaterialTheme.colorScheme.surface.luminance() < 0.5f)
  val top =
    if (dark) Color(0xBD56566A)
    else Color.White.copy(alpha = 0.86f)
  val bottom =
    if (dark) Color(0xAD343442)
    else Color.White.copy(alpha = 0.68f)
  val rim =
    Color.White.copy(alpha = if (dark) 0.10f else 0.60f)
  // Shadow ink: black on dark, a dark blue tint on light.
  val ink = if (dark) Color.Black.copy(alpha = 0.50f) else Color(0xFF0E1850).copy(alpha = 0.22f)
  // glassSurface takes only a RoundedCornerShape; any other shape gets the gradient even when
  // glass is on.
  val glass = glassHere() && shape is RoundedCornerShape
  return this
    .floatingShadow(shape, ink, elevation)
    .then(
      if (glass) Modifier.glassSurface(shape as RoundedCornerShape, bottom, minOpacity = 0.6f)
      else Modifier.background(Brush.verticalGradient(listOf(top, bottom)), shape),
    )
    .glassShine(shape)
    .border(BorderStroke(1.dp, rim), shape)
}

val FLOATING_GLASS_ELEVATION = 10.dp

/**
 * How far a [floatingShadow] of [elevation] reaches from the shape's edge.
 */
fun floatingShadowReach(elevation: Dp): Dp = elevation * 2.2f

/** How far the widest shadow ring grows past the shape, as a multiple of the elevation. */
private const val FLOATING_SHADOW_SPREAD = 1.6f

/** How far the shadow is shifted down, as a multiple of the elevation. */
private const val FLOATING_SHADOW_DROP = 0.6f

/**
 * A soft drop shadow outside [shape], tinted by [color]: rings of the shape grown by up to the spread and shifted down by the
 * drop, fading outward, clipped away beneath the shape itself. No shadow at zero elevation.
 */
private fun Modifier.floatingShadow(shape: Shape, color: Color, elevation: Dp): Modifier {
  if (elevation <= 0.dp) return this
  return drawWithCache {
    val outline = shape.createOutline(size, layoutDirection, this)
    val inside = Path().apply { addOutline(outline) }
    val spread = elevation.toPx() * FLOATING_SHADOW_SPREAD
    val drop = elevation.toPx() * FLOATING_SHADOW_DROP
    val steps = 10
    // Widest ring first, each fainter the further out it reaches.
    val rings =
      (steps downTo 1).map { i ->
        val grow = spread * i / steps
        // Each ring grows by grow on every side and is shifted down by drop. At 10dp elevation the
        // spread is 16dp and the drop is 6dp, so the shadow reaches 22dp below the shape, matching
        // floatingShadowReach (1.6 + 0.6 = 2.2).
        val box = Rect(-grow, -grow + drop, size.width + grow, size.height + grow + drop)
        val ring = Path().apply {
          addOutline(shape.createOutline(box.size, layoutDirection, this@drawWithCache))
          translate(box.topLeft)
        }
        // Each ring's share of the ink shrinks outward. Innermost (i = 1) gets alpha × 0.16 and
        // widest (i = 10) gets alpha × 0.016, so the stacked rings fade towards the edge.
        ring to color.copy(alpha = color.alpha * 1.6f / steps * (1f - (i - 1f) / steps))
      }
    onDrawBehind {
      // Rings are cut away under the shape itself, so a translucent glass fill on top never shows
      // the shadow through it.
      clipPath(inside, ClipOp.Difference) {
        for ((ring, ink) in rings) {
          drawPath(ring, ink)
        }
      }
    }
  }
}
