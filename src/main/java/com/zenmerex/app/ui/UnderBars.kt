package com.zenmerex.app.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeInput
import dev.chrisbanes.haze.HazePerformanceMode
import dev.chrisbanes.haze.hazeSource
import dev.chrisbanes.haze.rememberHazeState
import dev.chrisbanes.haze.blur.HazeBlurStyle
import dev.chrisbanes.haze.blur.HazeBlurStyleScope
import dev.chrisbanes.haze.blur.HazeColorEffect
import dev.chrisbanes.haze.blur.hazeBlur
import com.zenmerex.app.platform.VerticalScrollbarFor

/** Space taken by the bars of the enclosing [UnderBars]; descendants pad their content by it. */
val LocalBarInsets = compositionLocalOf { BarInsets() }

private val CLEAR_GAP = 10.dp

/** Боковое поле списков страницы. */
val PageMargin = 16.dp

/** Боковое поле ближайшего [PageList]: его читают строки, которым нужно дойти до края. */
val LocalListMargin = staticCompositionLocalOf { PageMargin }

/** Content padding that keeps a list clear of the bars, plus the given extra space. */
@Composable
fun barsPadding(horizontal: Dp = 0.dp, top: Dp = 0.dp, bottom: Dp = 0.dp): PaddingValues {
  val bars = LocalBarInsets.current
  return PaddingValues(horizontal, bars.top + top, horizontal, bars.bottom + bottom)
}

/** Lays [content] out between the bars; the bar insets are consumed for its descendants. */
@Composable
fun ClearOfBars(content: @Composable () -> Unit) {
  val bars = LocalBarInsets.current
  Box(
    Modifier
      .fillMaxSize()
      .padding(top = bars.top, bottom = bars.bottom + if (bars.bottom > 0.dp) CLEAR_GAP else 0.dp),
  ) {
    // The padding above already clears the bars, so descendants see no insets.
    CompositionLocalProvider(LocalBarInsets provides BarInsets(), content = content)
  }
}

/** Bottom padding that keeps the element above the bottom bar and the navigation bars. */
@Composable
fun Modifier.clearFoot(extra: Dp = 0.dp): Modifier =
  padding(bottom = LocalBarInsets.current.bottom + extra)
    .then(Modifier.windowInsetsPadding(WindowInsets.navigationBars))

val LocalBarGlass = staticCompositionLocalOf<BarGlass?> { null }

/** Color of the panel the content is drawn on; null falls back to the theme background. */
val LocalPanelColor = staticCompositionLocalOf<Color?> { null }

/** Opaque color the bars sit on: the panel color when on a glass panel, else the theme background. */
@Composable
fun barBase(): Color =
  LocalPanelColor.current?.let { if (LocalOnGlassPanel.current) it else null }
    ?: MaterialTheme.colorScheme.background

private val BAR_BLUR = 22.dp

/**
 * Translucent bar backing: blurs the content of the enclosing [UnderBars] under the tint, or paints
 * the tint over the base as a plain background when there is no shared glass or light effects are on.
 */
@Composable
fun Modifier.barGlass(shape: Shape, tint: Color, zone: GlassZone = GlassZone.Panels): Modifier {
  val barTint = tint.copy(alpha = barTintAlpha(tint.alpha, glassClear(zone)))
  val glass = LocalBarGlass.current
  val base = glass?.base ?: barBase()
  // Without an enclosing shell, or with light effects on, the bar is painted as a flat blend of
  // tint over base.
  if (glass == null || LocalLightEffects.current) {
    return clip(shape).background(barTint.compositeOver(base))
  }
  val input = HazeInput.Sources(glass.state)
  // The style lambda is rebuilt only when the base or the tint changes.
  val style = remember<HazeBlurStyleScope.() -> Unit>(base, barTint) {
    {
      backgroundColor(base)
      blurRadius(BAR_BLUR)
      noiseFactor(0f)
      colorEffects(listOf(HazeColorEffect.tint(barTint)))
      // When blur is unavailable, the fallback tint is at least 94% opaque so content does not
      // show through sharply.
      fallbackColorEffect(HazeColorEffect.tint(barTint.copy(alpha = maxOf(barTint.alpha, 0.94f))))
    }
  }
  return clip(shape).hazeBlur(input, HazeBlurStyle(style), HazePerformanceMode.Performance)
}

private val FADE_EDGE = 20.dp

/**
 * Screen shell: [content] always fills the whole screen while the optional [head]/[top]/[bottom]
 * bars float over it; a bar without content contributes no height. Bars stack from the top: [head]
 * first, then [top]; [bottom] is pinned to the bottom edge.
 *
 * The space taken by the bars reaches descendants through [LocalBarInsets]. [keyboard] (by default
 * the ime insets when there is a bottom bar) lifts the bottom inset above the keyboard.
 */
@Composable
fun UnderBars(
  modifier: Modifier = Modifier,
  head: (@Composable () -> Unit)? = null,
  top: (@Composable () -> Unit)? = null,
  bottom: (@Composable () -> Unit)? = null,
  keyboard: WindowInsets? = if (bottom != null) WindowInsets.ime else null,
  // Второе имя [head].
  bar: (@Composable () -> Unit)? = null,
  content: @Composable () -> Unit,
) {
  val head = head ?: bar
  val blurState = rememberHazeState()
  val base = barBase()
  val glass = remember(blurState, base) { BarGlass(blurState, base) }
  // Insets of an enclosing shell, if this one is nested.
  val outer = LocalBarInsets.current
  // Written during measurement and read at draw time, so the fade follows the bar heights of the
  // same frame.
  val fade = remember { HeadFade() }
  val inset = FADE_EDGE
  SubcomposeLayout(modifier) { constraints ->
    val width = constraints.maxWidth
    val maxHeight = constraints.maxHeight
    // Bars take the full shell width and at most its height.
    val bar = Constraints(minWidth = width, maxWidth = width, maxHeight = maxHeight)

    // Composes one bar slot and measures it, or nothing when empty (a bar gets no height).
    fun slot(key: BarSlot, part: (@Composable () -> Unit)?): List<Placeable> =
      if (part == null) {
        emptyList()
      } else {
        subcompose(key) {
          // Bars get empty insets so they are not padded by the space they themselves take.
          CompositionLocalProvider(LocalBarGlass provides glass, LocalBarInsets provides BarInsets()) {
            // Only the head and top bars get the touch-swallowing wrapper; the bottom bar's part
            // is composed as it is.
            if (key == BarSlot.Bottom) {
              part()
            } else {
              Box(Modifier.takesTouches()) { part() }
            }
          }
        }.map { it.measure(bar) }
      }

    val headPlaceables = slot(BarSlot.Head, head)
    val topPlaceables = slot(BarSlot.Top, top)
    val bottomPlaceables = slot(BarSlot.Bottom, bottom)
    // An empty slot yields 0, so its bar adds no inset.
    val headHeight = headPlaceables.maxOfOrNull { it.height } ?: 0
    val topHeight = topPlaceables.maxOfOrNull { it.height } ?: 0
    val bottomHeight = bottomPlaceables.maxOfOrNull { it.height } ?: 0
    if (head != null) {
      // Worked example with a 60 px head and a 48 px top bar: clear = 60 + 8 = 68 and whole = 60 +
      // 31.2 = 91.2. With no top bar at density 2, FADE_EDGE is 40 px, so clear = 60 - 10 = 50 and
      // whole = 60 + 30 = 90.
      fade.clear = if (topHeight > 0) headHeight + topHeight / 6f else (headHeight - inset.toPx() / 4).coerceAtLeast(0f)
      fade.whole = if (topHeight > 0) headHeight + topHeight * 0.65f else headHeight + inset.toPx() * 3 / 4
    } else {
      fade.clear = 0f
      fade.whole = 0f
    }
    // The keyboard replaces the bar inset rather than adding to it: with a 56 dp bar and a 300 dp
    // keyboard the content gets 300 dp.
    val contentBottom = maxOf(outer.bottom + bottomHeight.toDp(), (keyboard?.getBottom(this) ?: 0).toDp())
    val contentTop = outer.top + (headHeight + topHeight).toDp()
    val insets = BarInsets(contentTop, contentBottom)
    // Window insets covered by this shell's bottom bar or keyboard are consumed for the content.
    val consume = PaddingValues(bottom = (contentBottom - outer.bottom).coerceAtLeast(0.dp))
    val body = subcompose(BarSlot.Content) {
      CompositionLocalProvider(LocalBarInsets provides insets) {
        Box(
          Modifier
            .fillMaxSize()
            .consumeWindowInsets(consume)
            // The content is the blur source of the bars' glass.
            .then(if (top != null || bottom != null) Modifier.hazeSource(state = blurState) else Modifier)
            .then(if (head != null) Modifier.fadeUnderHead(fade) else Modifier),
        ) { content() }
      }
    }.map { it.measure(Constraints.fixed(width, maxHeight)) }
    // The body is placed first so the bars draw above it. The top bar sits directly under the
    // head, and the bottom bar is flush with the bottom edge.
    layout(width, maxHeight) {
      body.forEach { it.place(0, 0) }
      headPlaceables.forEach { it.place(0, 0) }
      topPlaceables.forEach { it.place(0, headHeight) }
      bottomPlaceables.forEach { it.place(0, maxHeight - it.height) }
    }
  }
}

/** Makes the bar surfaces take pointer input so touches don't reach the content under them. */
private fun Modifier.takesTouches() = pointerInput(Unit) {
  // Every pointer change is consumed, so nothing under a bar receives the gesture.
  awaitEachGesture { awaitPointerEvent().changes.forEach { it.consume() } }
}

/** Fades the content out towards the top, from transparent above [HeadFade.clear] to opaque at [HeadFade.whole]. */
private fun Modifier.fadeUnderHead(fade: HeadFade) =
  graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
    .drawWithContent {
      // The content must be drawn first so that the DstIn rect masks it. The offscreen layer keeps
      // the mask from cutting into whatever lies behind this element.
      drawContent()
      val whole = fade.whole.coerceAtMost(size.height)
      if (whole <= 0f) return@drawWithContent
      // Clamping keeps startY at or below endY, even when the head is taller than the content.
      val clear = fade.clear.coerceIn(0f, whole)
      drawRect(
        Brush.verticalGradient(0f to Color.Transparent, 1f to Color.Black, startY = clear, endY = whole),
        size = Size(size.width, whole),
        blendMode = BlendMode.DstIn,
      )
    }

@Composable
fun PageList(
  modifier: Modifier = Modifier,
  state: LazyListState = rememberLazyListState(),
  margin: Dp = PageMargin,
  top: Dp = 0.dp,
  bottom: Dp = 24.dp,
  horizontalAlignment: Alignment.Horizontal = Alignment.Start,
  content: LazyListScope.() -> Unit,
) {
  // The scrollbar uses the raw bar insets, without the list's extra top and bottom space.
  val outer = LocalBarInsets.current
  Box(modifier) {
    CompositionLocalProvider(LocalListMargin provides margin) {
      LazyColumn(
        Modifier.fillMaxSize(),
        state = state,
        contentPadding = barsPadding(horizontal = margin, top = top, bottom = bottom),
        horizontalAlignment = horizontalAlignment,
        content = content,
      )
    }
    // The scrollbar runs between the bars.
    VerticalScrollbarFor(
      state,
      Modifier.align(Alignment.CenterEnd).fillMaxHeight()
        .padding(top = outer.top, bottom = outer.bottom),
      false,
    )
  }
}
