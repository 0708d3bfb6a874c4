package com.zenmerex.app.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import com.zenmerex.app.platform.Tooltip
import kotlin.math.roundToInt

/** The [RowPins] of the enclosing [PinnedRowsColumn], or null outside one. */
val LocalRowPins = staticCompositionLocalOf<RowPins?> { null }

/** Room to leave for a row's pinned icon. */
val ROW_ICON_ROOM = 36.dp

/**
 * A vertically scrolling column that records its own coordinates and scroll state in [RowPins], so
 * [PinnedRowIcon]s inside it can follow the scroll.
 */
@Composable
fun PinnedRowsColumn(
    modifier: Modifier = Modifier,
    scroll: ScrollState = rememberScrollState(),
    content: @Composable ColumnScope.() -> Unit,
) {
    // Keyed on scroll so a new ScrollState never pairs with stale RowPins.
    val pins = remember(scroll) { RowPins(scroll) }
    // This is attached after verticalScroll, so it records the whole scrolled content, and slot
    // tops measured against it do not change as the column scrolls.
    Column(modifier = modifier.verticalScroll(scroll).onGloballyPositioned { pins.content = it }) {
        CompositionLocalProvider(LocalRowPins provides pins) { content() }
    }
}

/**
 * An icon button with a tooltip at the right edge of its slot. It sits centred on the first line below
 * [padTop], and while the slot is scrolled past the top of the column it follows the scroll, staying
 * inside the slot.
 */
@Composable
fun PinnedRowIcon(
    action: RowIcon,
    padTop: Dp,
    modifier: Modifier = Modifier,
) {
    // Outside a PinnedRowsColumn this is null and the button never leaves first.
    val pins = LocalRowPins.current
    val d = LocalDensity.current
    // Height of one body line in pixels, 24.dp when the style leaves it unspecified.
    val line = with(d) {
        val run = MaterialTheme.typography.bodyLarge.lineHeight
        if (run.isSpecified) run.toPx() else 24.dp.toPx()
    }
    // Top of this slot in the column's coordinates; NaN until it has been positioned.
    val top = remember { mutableFloatStateOf(Float.NaN) }
    val mark = if (pins != null) Modifier.onGloballyPositioned { c ->
        val column = pins.content
        // Until both are attached, top stays NaN and the button rests at first.
        if (column != null && column.isAttached && c.isAttached) {
            top.floatValue = column.localPositionOf(c, Offset.Zero).y
        }
    } else Modifier

    // top and the scroll value are read only in the placement block, so scrolling re-places the
    // button without rebuilding this policy.
    val policy = remember(padTop, line, pins) {
        object : MeasurePolicy {
            override fun MeasureScope.measure(
                measurables: List<Measurable>,
                constraints: Constraints,
            ): MeasureResult {
                // The button is measured without the slot's constraints.
                val b = measurables.single().measure(Constraints())
                // maxOf keeps down at least first, so coerceIn never gets a minimum above its
                // maximum when the slot is shorter than first plus the button. For example,
                // maxHeight 400 and button height 48 give down 352.
                return layout(constraints.maxWidth, constraints.maxHeight) {
                    // Resting place: centred on the first line below padTop.
                    val first = padTop.toPx() + (line - b.height) / 2f
                    // Lowest place that keeps the button inside the slot.
                    val down = maxOf(first, (constraints.maxHeight - b.height).toFloat())
                    // Follow the top of the visible area while the slot is scrolled under it.
                    val y = (if (pins != null && !top.floatValue.isNaN()) pins.scroll.value - top.floatValue else first)
                        .coerceIn(first, down)
                    // With scroll 300 and top 200, y is 100 before clamping. placeRelative mirrors
                    // the 4.dp right-edge inset in right-to-left layouts.
                    b.placeRelative(constraints.maxWidth - b.width - 4.dp.roundToPx(), y.roundToInt())
                }
            }
        }
    }
    Layout(
        modifier = modifier.then(mark),
        content = {
            Tooltip(action.description, false, null, false) {
                IconButton({ action.onClick() }) {
                    Icon(action.icon, action.description, tint = MaterialTheme.colorScheme.primary)
                }
            }
        },
        measurePolicy = policy,
    )
}
