package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.ChatSharedMedia
import com.zenmerex.app.core.model.SharedMediaEntry
import com.zenmerex.app.core.model.SharedMediaTab
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Extra bottom inset of the list when the panel is shown under a bar.
private val LocalListUnderBar: ProvidableCompositionLocal<Dp> = compositionLocalOf { 0.dp }

@Composable
fun ChatSharedMediaPanel(
    library: ChatSharedMedia?,
    state: SharedMediaViewState,
    reading: Boolean,
    complete: Boolean,
    error: String?,
    onRetry: () -> Unit,
    onOpen: (SharedMediaEntry) -> Unit,
    actions: (SharedMediaEntry) -> List<MessageAction>,
    canOpenLink: (SharedMediaEntry) -> Boolean,
    media: @Composable (SharedMediaEntry, Modifier) -> Unit,
    filePicture: ((SharedMediaEntry) -> Boolean)? = { entry -> isFilePictureEntry(entry) },
    audio: @Composable (SharedMediaEntry) -> Unit,
    onPlay: ((SharedMediaEntry) -> Unit)? = { entry -> onPlayEntry(entry) },
    // Optional header content; when present the profile list and the under-bar inset are used.
    before: (@Composable () -> Unit)? = null,
    onTabsAtTop: ((Boolean) -> Unit)? = { value -> onTabsAtTopChanged(value) }
) {
    val tab = state.tab
    val query = state.query
    val effectiveFormat = state.effectiveFormat
    // A fresh identity whenever the filter inputs change, so results of an older filter are ignored.
    val filterKey = remember(library?.chat, tab, query, effectiveFormat) { Any() }
    // Restarts whenever library or filterKey changes, and filtering runs on Dispatchers.Default so
    // large libraries don't block the main thread.
    val filterSelection by produceState<Pair<Any, List<SharedMediaEntry>>?>(
        initialValue = null,
        library, filterKey
    ) {
        // A null library sets the value to null, which leaves filtered null as well.
        value = library?.let { loadedLibrary ->
            withContext(Dispatchers.Default) {
                filterKey to loadedLibrary.entries(
                    tab = tab,
                    query = query,
                    effectiveFormat = effectiveFormat
                )
            }
        }
    }
    // Until the current filter's result arrives, the state may still hold a pair from an older
    // key; the identity check drops it, so filtered stays null instead of showing stale entries.
    val selection = filterSelection?.takeIf { it.first === filterKey }
    val filtered = selection?.second
    // With header content, one shared profile list state is used for every tab; otherwise each tab
    // keeps its own scroll position.
    val listState = if (before != null) state.profileList else state.positions.getValue(tab)
    // The under-bar inset is applied only together with the header, matching the profile list.
    val listUnder = if (before != null) LocalListUnderBar.current else 0.dp
    val valueScope = rememberCoroutineScope()
    val density = LocalDensity.current
    val menuBudget = remember { mutableStateOf(0.dp) }
    val menuBudgetFor = remember { mutableStateOf<Any?>(null) }

    BoxWithConstraints(
        modifier = Modifier.fillMaxSize(),
        content = chatSharedMediaPanelLambda13(
            before,
            listState,
            tab,
            filtered,
            density,
            listUnder,
            onTabsAtTop,
            state,
            valueScope,
            onPlay,
            filePicture,
            library,
            complete,
            reading,
            onOpen,
            actions,
            media,
            audio,
            canOpenLink,
            error,
            onRetry,
            menuBudgetFor,
            menuBudget
        )
    )
}
