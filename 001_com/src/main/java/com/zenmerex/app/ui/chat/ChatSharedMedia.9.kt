package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.ChatSharedMedia
import com.zenmerex.app.core.model.SharedMediaTab
import com.zenmerex.app.ui.PillTab
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun BoxWithConstraintsScope.ChatSharedMediaPanelBody(
    before: (@Composable () -> Unit)?,
    list: LazyListState,
    tab: SharedMediaTab,
    rows: List<AttachmentRecord>,
    density: Density,
    under: Float,
    onTabsAtTop: (Boolean) -> Unit,
    state: SharedMediaViewState,
    scope: CoroutineScope,
    onPlay: (Any?) -> Unit,
    filePicture: (Any?) -> Unit,
    library: ChatSharedMedia?,
    complete: Boolean,
    reading: Boolean,
    onOpen: (Any?) -> Unit,
    actions: (Any?) -> Unit,
    media: @Composable (Any?, Modifier) -> Unit,
    audio: @Composable (Any?) -> Unit,
    canOpenLink: (Any?) -> Boolean,
    error: String?,
    onRetry: () -> Unit,
    fillFor: MutableState<Any?>,
    fill: MutableState<Any?>,
) {
    // Grid columns follow the available width, kept between 4 and 6.
    val columns = (maxWidth / 110.dp).toInt().coerceIn(4, 6)
    if (before != null) {
        // Any key change cancels the running call and starts fillSharedMediaViewport again with
        // the new tab, rows, column count or width.
        LaunchedEffect(list, tab, rows, columns, maxWidth) {
            fillSharedMediaViewport(rows, fillFor, list, density, tab, under, fill)
        }
    }
    // derivedStateOf lets readers recompose only when this flag flips, not on every scroll index
    // change; without a header it is always false.
    val atTop by remember(list, before) {
        derivedStateOf { before != null && list.firstVisibleItemIndex > 0 }
    }
    // This also runs on first composition, so the caller receives the initial value.
    LaunchedEffect(atTop) { onTabsAtTop(atTop) }
    LazyColumn(
        modifier = Modifier
            .testTag("shared-profile-list")
            .pointerInput(tab, before != null) {
                // This handler restarts when the tab changes or the header appears or goes away,
                // since those are the pointerInput keys.
                sharedPanelPointerInput(state, scope, before)
            },
        state = list,
        contentPadding = PaddingValues(bottom = 24.dp),
    ) {
        sharedPanelRows(
            before, library, rows, complete, state, reading, tab, columns, error, under, onOpen, actions, media,
            onPlay, audio, canOpenLink, filePicture, onRetry, this@ChatSharedMediaPanelBody, fillFor, fill,
        )
    }
}

private fun sharedControlsSelectTab(state: SharedMediaViewState, index: Int) {
    // index must lie in 0 until SharedMediaTab.entries.size, or entries throws.
    state.tab = SharedMediaTab.entries[index]
}

@Composable
private fun SharedControlsTabPill(
    counts: Map<SharedMediaTab, Int>,
    complete: Boolean,
    library: ChatSharedMedia?,
    scope: CoroutineScope,
    state: SharedMediaViewState,
    profile: Boolean,
    index: Int,
    selected: Boolean,
) {
    // index has the same range rule as in sharedControlsSelectTab.
    val kind = SharedMediaTab.entries[index]
    // A tab missing from counts shows 0 only once loading is complete and a library exists;
    // otherwise null is passed.
    PillTab(
        kind.title,
        selected,
        { scope.launch { state.selectTab(kind, profile) } },
        count = counts[kind] ?: if (complete && library != null) 0 else null,
    )
}

@Composable
private fun SharedControlsSearchIcon(state: SharedMediaViewState) {
    Icon(
        if (state.searching) Icons.Outlined.Close else Icons.Outlined.Search,
        if (state.searching) "Закрыть поиск" else "Поиск в истории чата",
    )
}

private fun sharedControlsQueryChanged(state: SharedMediaViewState, query: String) {
    state.query = query
}
