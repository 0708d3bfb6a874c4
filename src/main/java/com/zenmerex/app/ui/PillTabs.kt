package com.zenmerex.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * One snappy settle, same time every time, so the fill reads as deliberate.
 */
const val PILL_STEP_MS = 160
private const val BAR_TRACK_TINT = 0.72f

/**
 * Splits [room], less [gap] between neighbours, into tab widths: equal shares
 * when every natural width fits one, otherwise the natural widths plus an
 * equal share of what is left. Returns [natural] when there is nothing to share.
 */
fun tabWidths(natural: List<Int>, room: Int, gap: Int): List<Int> {
    if (natural.isEmpty() || room <= 0) return natural
    val inner = room - gap * (natural.size - 1)
    val flat = inner / natural.size
    // Equal shares, whenever every label fits one without truncating.
    if (natural.all { it <= flat }) {
        // The remainder pixels go one each to the first tabs. Example: room 301 over 3 tabs gives
        // flat 100, extra 1, and widths 101, 100, 100.
        val extra = inner - flat * natural.size
        return List(natural.size) { flat + if (it < extra) 1 else 0 }
    }
    // They don't: keep every tab's natural width (so nothing is cut) and share
    // only the space that's actually there.
    val spare = inner - natural.sum()
    // If the labels are wider than the room, widths stay natural and the row grows past its
    // viewport so it can scroll. Example: naturals 150, 60 and 60 in 300 give a spare of 30 and
    // widths 160, 70 and 70.
    if (spare < 0) return natural
    val per = spare / natural.size
    val extra = spare - per * natural.size
    return natural.mapIndexed { i, w -> w + per + if (i < extra) 1 else 0 }
}

@Composable
fun pillGlass(under: Color = MaterialTheme.colorScheme.background): PillGlass =
    // Dark backdrop: faint white tones, no shadow.
    if (under.luminance() < 0.5f) PillGlass(
        track = Color.White.copy(alpha = 0.07f),
        pill = Color.White.copy(alpha = 0.15f),
        shine = Color.White.copy(alpha = 0.16f),
        shadow = false,
    )
    else PillGlass(
        // Light backdrop: a barely-there dark track under a near-white pill.
        track = Color.Black.copy(alpha = 0.05f),
        // The pill is lifted off the track by a soft shadow.
        pill = Color.White.copy(alpha = 0.92f),
        shine = Color.White.copy(alpha = 0.7f),
        shadow = true,
    )

/**
 * The sliding pill's body: an optional shadow, the pill fill, and a shine
 * gradient fading out from the top.
 */
fun Modifier.pillGlassFill(shape: RoundedCornerShape, look: PillGlass): Modifier =
    this
        // Soft shadow lifting the pill off a light backdrop.
        .then(
            if (look.shadow) Modifier.graphicsLayer {
                shadowElevation = 3.dp.toPx()
                this.shape = shape
                // With clip off, the shadow can spread beyond the outline. The fill is clipped
                // separately by the clip(shape) that follows.
                clip = false
                spotShadowColor = Color.Black.copy(alpha = 0.18f)
                ambientShadowColor = Color.Black.copy(alpha = 0.08f)
            } else Modifier
        )
        .clip(shape)
        .then(Modifier.background(look.pill))
        .background(
            Brush.verticalGradient(
                0f to look.shine,
                0.55f to Color.Transparent,
            )
        )

/**
 * Fades this scroller's ends out, but only the ends that can still scroll,
 * so a row that already fits gets no fade.
 */
fun Modifier.fadingEdges(
    scroll: ScrollableState,
    width: Dp = 24.dp,
    vertical: Boolean = false,
): Modifier = this
    // DstIn needs its own offscreen layer, or the mask would also cut what is
    // drawn behind the row.
    .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
    .drawWithContent {
        drawContent()
        val span = if (vertical) size.height else size.width
        // The fade is capped at a third of the span so the two fades never overlap. Example: a
        // 60px row gets 20px fades.
        val w = width.toPx().coerceAtMost(span / 3)
        if (scroll.canScrollBackward) {
            // The leading edge runs from hidden at the very edge to fully shown w in.
            drawFadeEdge(vertical, w, 0f, Color.Transparent, Color.Black)
        }
        if (scroll.canScrollForward) {
            drawFadeEdge(vertical, w, span - w, Color.Black, Color.Transparent)
        }
    }

private fun ContentDrawScope.drawFadeEdge(
    vertical: Boolean,
    w: Float,
    at: Float,
    from: Color,
    to: Color,
) {
    val brush =
        if (vertical) Brush.verticalGradient(0f to from, 1f to to, startY = at, endY = at + w)
        else Brush.horizontalGradient(0f to from, 1f to to, startX = at, endX = at + w)
    val topLeft = if (vertical) Offset(0f, at) else Offset(at, 0f)
    val dim = if (vertical) Size(size.width, w) else Size(w, size.height)
    // DstIn keeps the drawn content in proportion to the brush alpha, so only alpha matters, not
    // the black.
    drawRect(brush, topLeft = topLeft, size = dim, blendMode = BlendMode.DstIn)
}

/**
 * The track the pill slides in: over the bar glass it rides the bar's plate
 * with a shine, on glass it is a glass surface, otherwise a plain tinted plate.
 */
@Composable
fun Modifier.glassTrack(
    shape: RoundedCornerShape,
    // Off: a plain tinted plate instead of a glass surface.
    glass: Boolean = glassHere(),
): Modifier {
    val under = MaterialTheme.colorScheme.background
    val look = pillGlass(under)
    val bar = LocalBarGlass.current
    // A bar glass in scope wins over the glass flag.
    return if (bar != null) (
        barGlass(
            shape,
            barBase().copy(alpha = BAR_TRACK_TINT),
        ).background(look.track, shape)
    ).glassShine(shape) else if (glass) glassSurface(
        shape,
        under,
        zone = GlassZone.Panels,
    ).background(look.track, shape)
    else then(Modifier.clip(shape).background(look.track))
}

/** A single pill tab label; its size comes from the caller's modifier. */
@Composable
fun PillTab(
    title: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    // Optional count shown after the title, in a quieter tint.
    count: Int? = null,
) {
    val ink = if (selected) MaterialTheme.colorScheme.primary
        else MaterialTheme.colorScheme.onSurfaceVariant

    // The clip comes before clickable so the ripple keeps the rounded shape.
    Box(
        modifier = modifier
            .heightIn(min = 40.dp)
            .clip(RoundedCornerShape(22.dp))
            .clickable(
                role = Role.Tab,
                onClick = onClick.withTick(),
            )
            .semantics { this.selected = selected }
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AppText(
                title,
                color = ink,
                fontSize = 15.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                softWrap = false,
                maxLines = 1,
            )
            // A null count shows nothing. Zero still shows as " 0".
            if (count != null) {
                AppText(
                    " $count",
                    color = ink.copy(alpha = 0.7f),
                    fontSize = 13.sp,
                    softWrap = false,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * A row of pill tabs over the shared glass track, with the sliding selection
 * pill behind them. Each tab is drawn by [tab] with its index and whether it
 * is the selected one.
 */
@Composable
fun PillTabs(
    count: Int,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    scroll: ScrollState = rememberScrollState(),
    track: Boolean = true,
    glass: Boolean = glassHere(),
    // Modifier for the row that lays out the tabs.
    rowModifier: Modifier = Modifier,
    dragToScroll: Boolean = true,
    // Off: the row doesn't scroll sideways; equalWidth off: every tab keeps its natural width.
    scrollable: Boolean = true,
    equalWidth: Boolean = true,
    tab: @Composable (index: Int, selected: Boolean) -> Unit,
) {
    val density = LocalDensity.current
    // The map is keyed by tab index. It is a state map, so each new rect recomposes and restarts
    // the effects through target.
    val bounds = remember { mutableStateMapOf<Int, Rect>() }
    var row by remember { mutableStateOf<LayoutCoordinates?>(null) }
    // The pill's left edge and width, in px.
    val animX = remember { Animatable(0f) }
    val animW = remember { Animatable(0f) }
    // The value -1 means no tab has been placed yet.
    var placedFor by remember { mutableIntStateOf(-1) }
    // This stays null until the selected tab has been placed. Until then there is no pill and no
    // scrolling.
    val target = bounds[selected]

    LaunchedEffect(selected, target) {
        val b = target ?: return@LaunchedEffect
        // First placement, or the same tab's bounds moved: jump straight there.
        if (animW.value == 0f || placedFor == selected) {
            animX.snapTo(b.left)
            animW.snapTo(b.right - b.left)
            placedFor = selected
            return@LaunchedEffect
        }
        // A newly selected tab: slide position and width together, over one step.
        placedFor = selected
        val spec = tween<Float>(PILL_STEP_MS, easing = FastOutSlowInEasing)
        // These are two children of the effect scope so position and width move together. A new
        // key cancels both.
        launch { animX.animateTo(b.left, spec) }
        launch { animW.animateTo(b.right - b.left, spec) }
    }
    // Keep the selected tab in view: scroll only when it lies outside the
    // viewport, keeping a margin from the edge.
    var viewport by remember { mutableIntStateOf(0) }
    LaunchedEffect(selected, target, viewport) {
        val b = target ?: return@LaunchedEffect
        // The viewport is 0 until the outer Box reports its size, so nothing scrolls before then.
        if (viewport <= 0) return@LaunchedEffect
        val m = with(density) { 24.dp.toPx() }
        when {
            // The target is clamped at 0 so a tab near the start never asks for a negative scroll.
            b.left - m < scroll.value ->
                scroll.animateScrollTo((b.left - m).roundToInt().coerceAtLeast(0))
            // This scrolls until the tab's right edge sits m inside the viewport. Example:
            // viewport 300, right 400 and m 24 scroll to 124.
            b.right + m > scroll.value + viewport ->
                scroll.animateScrollTo((b.right + m - viewport).roundToInt())
        }
    }

    val look = pillGlass()
    val rail = RoundedCornerShape(26.dp)
    // The rail radius 26 less the 4dp row padding gives 22, so the pill's corners stay concentric
    // with the track.
    val pillShape = RoundedCornerShape(22.dp)
    val railMod = modifier
        .then(if (track) Modifier.glassTrack(rail, glass) else Modifier)
        // The pill draws over the track and is clipped to it.
        .clip(rail)

    Box(modifier = railMod
        .onSizeChanged { viewport = it.width }
    ) {
    Box(modifier = Modifier
        .fillMaxWidth()
        .then(if (scrollable) Modifier.sideways(scroll, dragToScroll) else Modifier)
        .padding(4.dp)
        // The tabs' bounds are measured relative to this row.
        .onPlaced { row = it },
        propagateMinConstraints = true,
    ) {
        // The pill is hidden until it has a width, so no empty pill flashes at the origin.
        if (animW.value > 0f) {
            target?.let { b ->
                val w = with(density) { animW.value.toDp() }
                val h = with(density) { (b.bottom - b.top).toDp() }
                // This is drawn before the Layout, so the pill sits beneath the tabs.
                // wrapContentSize stops the propagated min constraints from stretching it past w
                // by h.
                Box(
                    Modifier
                        .offset { IntOffset(animX.value.roundToInt(), b.top.roundToInt()) }
                        .wrapContentSize(Alignment.TopStart)
                        .size(w, h)
                        .pillGlassFill(pillShape, look),
                )
            }
        }
        val tabRowPolicy = remember(equalWidth) {
            MeasurePolicy { measurables, constraints ->
                val natural = measurables.map { it.maxIntrinsicWidth(constraints.maxHeight) }
                // The room is minWidth, which the enclosing Box forces up to the full row width
                // through propagateMinConstraints. When it is 0, tabWidths hands back the natural
                // widths unchanged.
                val widths = if (equalWidth) tabWidths(natural, constraints.minWidth, 0) else natural
                val placeables = measurables.mapIndexed { i, m ->
                    m.measure(constraints.copy(minWidth = widths[i], maxWidth = widths[i]))
                }
                // The row is never narrower than the room, and is wider only when the natural
                // widths overflow it.
                val width = placeables.sumOf { it.width }.coerceAtLeast(constraints.minWidth)
                val height = (placeables.maxOfOrNull { it.height } ?: 0)
                    .coerceAtLeast(constraints.minHeight)
                // Tabs sit flush with no gap. placeRelative mirrors the order in right-to-left
                // layouts.
                layout(width, height) {
                    var left = 0
                    placeables.forEach {
                        it.placeRelative(left, 0)
                        left += it.width
                    }
                }
            }
        }
        Layout(
            content = {
                for (i in 0 until count) {
                    // Record this tab's rect in the row's coordinates, for the pill.
                    Box(
                        modifier = Modifier.onPlaced { c ->
                            row?.let { r ->
                                bounds[i] = Rect(
                                    r.localPositionOf(c, Offset.Zero),
                                    Size(c.size.width.toFloat(), c.size.height.toFloat()),
                                )
                            }
                        },
                        contentAlignment = Alignment.Center,
                        propagateMinConstraints = true,
                    ) {
                        // The wrapper passes its exact width down, so the tab fills the share it
                        // was given.
                        tab(i, i == selected)
                    }
                }
            },
            modifier = rowModifier,
            measurePolicy = tabRowPolicy,
        )
    }
    }
}
