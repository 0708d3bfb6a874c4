package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.ChatSharedMedia
import com.zenmerex.app.core.model.SharedMediaEntry
import com.zenmerex.app.core.model.SharedMediaTab

private fun isAtTop(atTop: State<Boolean>): Boolean = atTop.value

private fun selectionValue(selection: State<Pair<Any, List<SharedMediaEntry>>>): Pair<Any, List<SharedMediaEntry>> =
    selection.value

private fun fillValue(fill: MutableState<Dp>): Dp = fill.value

private fun setFill(fill: MutableState<Dp>, value: Dp) {
    fill.value = value
}

private fun fillTab(fillFor: MutableState<SharedMediaTab?>): SharedMediaTab? = fillFor.value

private fun setFillTab(fillFor: MutableState<SharedMediaTab?>, tab: SharedMediaTab?) {
    fillFor.value = tab
}

private fun isEntryMenuOpen(menu: MutableState<Boolean>): Boolean = menu.value

private fun setEntryMenuOpen(menu: MutableState<Boolean>, open: Boolean) {
    menu.value = open
}

/**
 * Pulls the bottom edge up by [by] so the next item tucks behind this one; the content
 * itself is placed unchanged.
 */
private fun Modifier.overlapBelow(by: Dp): Modifier = layout { m, c ->
    val p = m.measure(c)
    // Clamped so an overlap taller than the item reports height 0 instead of a negative height;
    // e.g. 40px measured with 56px overlap gives 0.
    val h = (p.height - roundToPx(by)).coerceAtLeast(0)
    // Width stays as measured and content keeps its full height, so it draws past the reduced
    // bounds into the next item.
    layout(p.width, h) { p.place(0, 0) }
}

private fun panelEntryFilter(it: SharedMediaEntry): Boolean = false

private fun panelEntryClick(it: SharedMediaEntry)  {}

private fun panelFlagChanged(it: Boolean) {}

@Composable
private fun LazyItemScope.panelBoxItem(under: Dp, before: @Composable () -> Unit) = Box(
    modifier = Modifier.overlapBelow(under),
    contentAlignment = Alignment.TopStart,
) { before() }

@Composable
private fun LazyItemScope.stickyControlsItem(under: Dp, library: ChatSharedMedia, state: SharedMediaViewState, before: (@Composable () -> Unit)?, complete: Boolean, it: Int) = Column(
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
) {
    // With the same value passed to panelBoxItem, this spacer fills the strip the panel overlaps,
    // so the controls start below it.
    if (under > 0.dp) Spacer(Modifier.height(under))
    // profile is true only when a before slot is supplied.
    SharedControls(library, state, profile = before != null, complete = complete)
}
