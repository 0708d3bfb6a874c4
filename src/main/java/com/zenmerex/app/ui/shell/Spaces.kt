package com.zenmerex.app.ui.shell

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.update.PackageActivity
import com.zenmerex.app.platform.reduceMotion
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.GlassZone
import com.zenmerex.app.ui.LocalBarGlass
import com.zenmerex.app.ui.barGlass
import com.zenmerex.app.ui.glassHere
import com.zenmerex.app.ui.glassShine
import com.zenmerex.app.ui.glassSurface
import com.zenmerex.app.ui.withTick
import com.zenmerex.app.ui.theme.LocalAppTokens
import com.zenmerex.app.ui.theme.countInk
import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

// The open capsule moves on two clocks: the lead edge on a stiff spring, the
// trailing edge on a softer one, so the pill stretches towards the new tab
// and then catches up.
internal val LEAD_SPRING = spring<Float>(dampingRatio = 0.90f, stiffness = 700f, visibilityThreshold = 0.001f)
internal val TRAIL_SPRING = spring<Float>(dampingRatio = 0.78f, stiffness = 380f, visibilityThreshold = 0.001f)
internal val PILL_START = 10.dp
internal val PILL_END = 12.dp

// Horizontal offset of a count badge from the icon's start; wider counts sit further left.
private fun badgeStart(mark: SpaceMark): Dp = when {
    // Counts above 99 show as "99+", so three widths are enough.
    mark.count > 99 -> 8.dp
    mark.count > 9 -> 11.dp
    else -> 14.dp
}

// Gap between the icon and the label, leaving room for the badge.
private fun labelGap(mark: SpaceMark): Dp = when {
    mark.count > 99 -> 22.dp
    mark.count > 9 -> 14.dp
    mark.count > 0 -> 12.dp
    else -> 6.dp
}

// Label size steps down from LABEL_SP towards LABEL_LEAST_SP until it fits.
private const val LABEL_SP = 14f
private const val LABEL_LEAST_SP = 8.5f

private val CAPSULE_HEIGHT = 62.dp
private val ICON_TAB = 44.dp    // one closed tab's share

internal fun MeasureScope.capsuleLayout(measurables: List<Measurable>, constraints: Constraints, motion: CapsuleMotion): MeasureResult {
    val bar = constraints.maxWidth
    val pill = measurables.first()
    val tabs = measurables.drop(1)
    val n = tabs.size
    val minOther = ICON_TAB.roundToPx()
    // The most one tab may take while every other tab keeps its icon share.
    val maxOne = (bar - minOther * (n - 1)).coerceAtLeast(minOther)
    // Both springs have damping below 1, so they overshoot; clamping keeps widths and pill weights
    // within the closed-to-open range.
    val open = motion.open.map { it.value.coerceIn(0f, 1f) }
    val weight = open.sum()
    // An open tab asks for its intrinsic width; closed tabs share the rest.
    val natural = tabs.mapIndexed { i, m ->
        if (open[i] > 0f) min(m.maxIntrinsicWidth(constraints.maxHeight), maxOne).toFloat() else 0f
    }
    val free = bar - open.foldIndexed(0.0) { i, acc, o -> acc + o * natural[i] }.toFloat()
    // Example at 1dp per px: bar 400, four tabs, one fully open with natural 200. Then free is 200
    // and weight is 1, so each closed tab gets 200 / 3 ≈ 66.7, never less than the 44 icon share.
    // When every tab is open, n - weight is 0, so span falls back to the icon share.
    val span = if (n - weight > 0.001f) (free / (n - weight)).coerceAtLeast(minOther.toFloat()) else minOther.toFloat()
    // Cumulative tab edges, each tab eased between its closed share and its open width.
    val edge = FloatArray(n + 1)
    for (i in 0 until n) edge[i + 1] = edge[i] + span + open[i] * (natural[i] - span)
    // Widths come from rounded edges, not rounded spans, so rounding never accumulates. The placed
    // tabs tile exactly up to round(edge[n]).
    val placed = tabs.mapIndexed { i, m -> m.measure(Constraints.fixedWidth((edge[i + 1].roundToInt() - edge[i].roundToInt()).coerceAtLeast(0))) }
    val heightPx = max(placed.maxOf { it.height }, constraints.minHeight)
    // The pill takes the tallest tab's height and is centred within heightPx, which may be taller
    // because of the minimum height.
    val tabHeight = placed.maxOf { it.height }
    val trail = motion.trail.map { it.value.coerceIn(0f, 1f) }
    // The edge on the side the pill moves away from follows the trailing springs.
    val (lag, lead) = if (motion.rightward) trail to open else open to trail
    fun expectation(weights: List<Float>, edgeAt: (Int) -> Float): Float? {
        val total = weights.sum()
        // Returns null when no tab carries weight, for example before any tab is chosen; the pill
        // is then not placed at all.
        return if (total > 0.001f) weights.foldIndexed(0.0) { i, acc, w -> acc + w * edgeAt(i) }.toFloat() / total else null
    }
    // The pill's start is the average of left edges weighted by one set of springs, and its end is
    // the average of right edges weighted by the other. When the open fraction shifts between
    // tabs, the two ends move at different speeds.
    val start = expectation(lag) { edge[it] }
    val end = expectation(lead) { edge[it + 1] }
    // The pill is measured only when both ends exist and it has positive width; otherwise it is
    // left unplaced this frame.
    val pillPlaced = if (start != null && end != null && end > start)
        pill.measure(Constraints.fixed((end - start).roundToInt(), tabHeight)) else null
    return layout(bar, heightPx) {
        // pillPlaced is non-null only when start was non-null.
        pillPlaced?.let { it.place(start!!.roundToInt(), (heightPx - tabHeight) / 2) }
        placed.forEachIndexed { i, p -> p.place(edge[i].roundToInt(), (heightPx - p.height) / 2) }
    }
}

@Composable
private fun capsuleLook(): CapsuleLook {
    val tokens = LocalAppTokens.current
    // Without app tokens, darkness is judged from the theme background's luminance.
    val dark = tokens?.dark ?: (MaterialTheme.colorScheme.background.luminance() < 0.5f)
    return if (dark)
        CapsuleLook(Color(0xFF3E3D48).copy(alpha = 0.92f), Color(0xFF3E3D48).copy(alpha = 0.70f),
            Color.White.copy(alpha = 0.08f), Color.Black.copy(alpha = 0.45f))
    else
        CapsuleLook(Color.White.copy(alpha = 0.86f), Color.White.copy(alpha = 0.66f),
            Color.White.copy(alpha = 0.90f), Color(0xFF1E193C).copy(alpha = 0.16f))
}

// The capsule's surface: bar glass when a carrier provides it, body glass when
// available, otherwise a plain fill with a drop shadow.
@Composable
private fun Modifier.capsuleGlass(look: CapsuleLook): Modifier {
    val shape = RoundedCornerShape(50)
    val overBar = LocalBarGlass.current != null
    // Body glass is only checked when no bar glass is present, and a shadow is drawn only when
    // body glass is absent.
    val bodyGlass = if (!overBar) glassHere() else false
    val elevation = if (bodyGlass) Modifier
        else Modifier.graphicsLayer { shadowElevation = 14.dp.toPx(); this.shape = shape; clip = false
            spotShadowColor = look.shade; ambientShadowColor = look.shade.copy(alpha = look.shade.alpha * 0.5f) }
    val base = this.then(elevation).then(
        if (overBar) Modifier.barGlass(shape, look.glass)
        else if (bodyGlass) Modifier.glassSurface(shape, look.fill.copy(alpha = 1f), 0.6f, zone = GlassZone.Panels)
        else Modifier.clip(shape).background(look.fill))
    return base.glassShine(shape).border(1.dp, look.rim, shape)
}

@Composable
fun SpacesBar(
    selected: Space,
    onSelect: (Space) -> Unit,
    marks: Map<Space, SpaceMark> = emptyMap(),
    modifier: Modifier = Modifier,
    /** Settings are open; the Apps tab hosts them and shows as selected. */
    settingsOn: Boolean = false,
) {
    val tabs = Space.bar
    val settingsMark = settingsMark()
    // With settings open, the Apps tab is shown as chosen whatever is selected.
    val tab = if (settingsOn) Space.Apps else selected.tab
    val look = capsuleLook()
    BoxWithConstraints(modifier.fillMaxWidth().navigationBarsPadding().padding(start = 12.dp, end = 12.dp, top = 6.dp, bottom = 8.dp)) {
        val textMeasurer = rememberTextMeasurer()
        val labelStyle = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold)
        val density = LocalDensity.current
        // Width left for each tab's label when it is the open one.
        val rooms = tabs.associateWith { s ->
            val mark = (marks[s] ?: SpaceMark.none).let { if (s == Space.Apps) it.with(settingsMark) else it }
            with(density) {
                (maxWidth - 12.dp - ICON_TAB * (tabs.size - 1) - (PILL_START + 24.dp + labelGap(mark) + PILL_END)).toPx()
            }
        }
        // One label size for the whole bar (the smallest fit), and the tabs whose label fits at it.
        val labelSize = remember(rooms, labelStyle, density) {
            // The whole bar uses the smallest size any tab needed, so labels do not change size
            // when switching tabs.
            val size = tabs.minOf { fitLabel(textMeasurer, it.label, labelStyle, rooms.getValue(it)).value }.sp
            // fitLabel can stop at its floor without fitting, so each tab is checked again; tabs
            // that still overflow show no label.
            size to tabs.filter { fits(textMeasurer, it.label, labelStyle.copy(fontSize = size), rooms.getValue(it)) }.toSet()
        }
        val motion = rememberCapsuleMotion(tabs.indexOf(tab), reduceMotion())
        Layout(
            modifier = Modifier.fillMaxWidth().heightIn(min = CAPSULE_HEIGHT)
                .capsuleGlass(look)
                .padding(horizontal = 6.dp, vertical = 7.dp),
            content = {
                Box(Modifier.clip(CircleShape).background(MaterialTheme.colorScheme.primary.copy(alpha = 0.20f)))
                tabs.forEachIndexed { i, item ->
                    val mark = (marks[item] ?: SpaceMark.none).let { if (item == Space.Apps) it.with(settingsMark) else it }
                    CapsuleTab(item, item == tab, { motion.open[i].value }, { motion.bump[i].value }, mark,
                        look.fill, labelSize.first.takeIf { item in labelSize.second }) { onSelect(item) }
                }
            },
            measurePolicy = remember(motion) {
                // The measure block reads the animated values directly, so spring frames re-run
                // layout without recomposing. Keyed on motion, which is remembered once, the
                // policy stays the same object.
                MeasurePolicy { measurables, constraints -> capsuleLayout(measurables, constraints, motion) }
            })
    }
}

@Composable
private fun rememberCapsuleMotion(chosen0: Int, reduceMotion: Boolean): CapsuleMotion {
    // Created once without keys; later choices reach it only through the effect below.
    val motion = remember { CapsuleMotion(Space.bar.size, chosen0) }
    LaunchedEffect(chosen0, reduceMotion) {
        // indexOf gives -1 when the tab is not in the bar; nothing animates and the previous
        // choice stays.
        if (chosen0 < 0) return@LaunchedEffect
        val was = motion.chosen
        motion.chosen = chosen0
        // The direction changes only on a real move. Reselecting the same tab, or toggling reduced
        // motion, keeps the last direction.
        if (was != chosen0) motion.rightward = chosen0 > was
        if (reduceMotion) {
            // A snap: no springs and no bump.
            motion.open.forEachIndexed { i, a -> a.snapTo(if (i == chosen0) 1f else 0f) }
            motion.trail.forEachIndexed { i, a -> a.snapTo(if (i == chosen0) 1f else 0f) }
            motion.bump.forEach { it.snapTo(1f) }
        } else {
            // Each value animates in its own child coroutine, so all run together. A new key
            // cancels them mid-flight, and the next run starts from wherever they stopped.
            motion.open.forEachIndexed { i, a -> launch { a.animateTo(if (i == chosen0) 1f else 0f, LEAD_SPRING) } }
            motion.trail.forEachIndexed { i, a -> launch { a.animateTo(if (i == chosen0) 1f else 0f, TRAIL_SPRING) } }
            // Resets bumps that were interrupted on tabs no longer chosen; the chosen tab's bump
            // is handled below.
            motion.bump.forEachIndexed { i, b -> if (i != chosen0 && b.value != 1f) launch { b.animateTo(1f, LEAD_SPRING) } }
            if (was != chosen0) launch {
                // Activation bump on the newly chosen tab: 1 -> 1.08 -> 1.
                val b = motion.bump[chosen0]
                // Both steps run in one coroutine, so the return to 1 starts only after the rise
                // to 1.08 settles.
                b.animateTo(1.08f, LEAD_SPRING)
                b.animateTo(1f, TRAIL_SPRING)
            }
        }
    }
    return motion
}

// Whether the label fits on one line in the given room.
private fun fits(measurer: TextMeasurer, label: String, style: TextStyle, room: Float): Boolean {
    val w = measurer.measure(text = label, style = style, softWrap = false, maxLines = 1).size.width
    return w <= room
}

/**
 * The largest size, stepping down from [from] by 0.5sp but not below [least],
 * at which [label] fits on one line within [room] pixels.
 */
fun fitLabel(measurer: TextMeasurer, label: String,
             style: TextStyle, room: Float,
             from: Float = LABEL_SP, least: Float = LABEL_LEAST_SP): TextUnit {
    var sz = from
    // From 14 down to 8.5 in 0.5 steps is at most 11 measurements. The floor itself is returned
    // without being measured, so it may not fit.
    while (sz > least) {
        val width = measurer.measure(text = label, style = style.copy(fontSize = sz.sp), softWrap = false, maxLines = 1).size.width
        if (width <= room) break
        sz -= 0.5f
    }
    return sz.sp
}

@Composable
private fun CapsuleTab(
    space: Space,
    on: Boolean,
    /** The tab's open fraction in 0..1, read during layout and draw. */
    open: () -> Float,
    /** The activation bump scale, read during draw. */
    bump: () -> Float,
    mark: SpaceMark,
    /** The capsule fill behind the badge, used for its ring. */
    ring: Color,
    /** The bar's label size, or `null` when this tab's label does not fit. */
    labelSize: TextUnit?,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // derivedStateOf recomposes the tab only when it crosses the threshold, not on every spring
    // frame.
    val named by remember { derivedStateOf { open() > 0.002f } }
    val tint by animateColorAsState(if (on) colors.primary else colors.onSurfaceVariant, tween(160), label = "tab-ink")
    Box(
        modifier = Modifier.heightIn(min = 48.dp)
            .clickable(interactionSource = null, indication = null, role = Role.Tab, onClick = withTick(onClick))
            // The badge is reported to screen readers through the tab's description.
            .semantics { selected = on; contentDescription = "${space.label}" +
                if (mark.count > 0) ": ${mark.count}" else if (mark.dot) ": есть новое" else "" },
        contentAlignment = Alignment.Center,
    ) {
        val label = labelSize != null
        // The open lambda is captured at first composition; the policy is rebuilt only when label
        // presence or the mark changes.
        val policy = remember(label, mark) { TabPolicy(open, label, labelGap(mark)) }
        Layout(content = {
            Box(Modifier.size(24.dp), contentAlignment = Alignment.TopStart) {
                // The bump is read inside graphicsLayer, so scaling happens at draw time without
                // recomposition.
                Icon(imageVector = if (on) space.filledIcon else space.icon, contentDescription = null, modifier = Modifier.size(24.dp).graphicsLayer { val b = bump(); scaleX = b; scaleY = b }, tint = tint)
                TabBadge(mark, ring, Modifier.align(Alignment.TopStart).offset(x = badgeStart(mark), y = (-5).dp).wrapContentSize(Alignment.TopStart, unbounded = true))
            }
            if (named && label) {
                // The label fades with the open fraction and is clipped to the width it is given.
                Box(Modifier.clipToBounds().graphicsLayer { alpha = open().coerceIn(0f, 1f) }) {
                    AppText(
                        text = space.label,
                        modifier = Modifier.wrapContentWidth(Alignment.Start, unbounded = true),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.SemiBold,
                        softWrap = false,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelLarge.copy(fontSize = labelSize!!),
                    )
                }
            }
        }, modifier = Modifier, measurePolicy = policy)
    }
}

// A count bubble ringed in the capsule fill, or a dot.
@Composable
private fun TabBadge(mark: SpaceMark, ring: Color, modifier: Modifier) {
    if (mark.count > 0) {
        Box(modifier.clip(CircleShape).background(ring.copy(alpha = 1f)).padding(1.5.dp)) {
            Box(
                modifier = Modifier.defaultMinSize(16.dp, 16.dp).clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primary).padding(horizontal = 4.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Grows with font scale only up to 1.2x.
                val scale = LocalDensity.current.fontScale
                // sp is multiplied by the font scale, so the result is 10.5 * min(scale, 1.2) dp
                // worth. At scale 2 it is 6.3sp, about 12.6dp, the same as at 1.2.
                AppText(
                    text = if (mark.count > 99) "99+" else "${mark.count}",
                    color = countInk(),
                    fontSize = (10.5f * min(scale, 1.2f) / scale).sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = (13f * min(scale, 1.2f) / scale).sp,
                    softWrap = false,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    } else if (mark.dot) {
        Box(
            modifier
                .offset(2.dp, 4.dp)
                .size(8.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primary),
        )
    }
}

// The settings mark: a dot while packages are busy.
@Composable
fun settingsMark(): SpaceMark {
    val packagesBusy by PackageActivity.busy.collectAsState()
    // Busy packages show only as a dot, never as a count.
    return if (packagesBusy > 0) SpaceMark(0, true) else SpaceMark.none
}

/**
 * Counts add and dots combine with OR, so the Apps tab shows its own count plus any settings dot.
 */
fun SpaceMark.with(other: SpaceMark): SpaceMark = SpaceMark(count + other.count, dot || other.dot)

@Composable
fun MarkBadge(mark: SpaceMark, modifier: Modifier = Modifier) {
    val accent = MaterialTheme.colorScheme.primary
    if (mark.count > 0) {
        Box(
            modifier = modifier.clip(CircleShape).background(accent).padding(horizontal = 5.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Past 1.5x font scale the count is held at 15sp worth of pixels.
            val fs = LocalDensity.current.fontScale
            // At exactly 1.5 both branches give 15 (10sp * 1.5), so the size does not jump at the
            // boundary.
            AppText(
                text = if (mark.count > 99) "99+" else "${mark.count}",
                color = countInk(),
                fontSize = if (fs > 1.5f) (15f / fs).sp else 10.sp,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    } else if (mark.dot) {
        Box(
            modifier
                .offset((-4f).dp, 4.dp)
                .size(8.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primary),
        )
    }
}
