/*
 * Renders a chat's shared-media panel in Jetpack Compose: the library is filtered off the main
 * thread by tab, query and format, and the resulting entries are laid out in a lazy list under a
 * strip of tab and search controls. Visual media go into square grid tiles, files and links into
 * detail rows, and music and voice entries into audio players. Every entry is wrapped by
 * EntryMenu, which maps tap, long-press and right-click onto an open action or the message-actions
 * menu. SharedMediaViewState is the shared state for the whole panel: the controls write tab,
 * query, format and searching, and the panel reads them to filter and to pick a list position.
 */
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
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.zenmerex.app.ui.AppText
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.zenmerex.app.core.model.FileNames
import com.zenmerex.app.ui.people.RowColors
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.layout.layout
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.heightIn
import com.zenmerex.app.ui.EmptyState
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Density
import com.zenmerex.app.ui.PillTab
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import com.zenmerex.app.ui.IconButton
import com.zenmerex.app.ui.media.playClock
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Text
import com.zenmerex.app.ui.AppChip
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.PillTabs
import com.zenmerex.app.ui.sideways
import androidx.compose.foundation.combinedClickable
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Gif
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.MusicNote
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.semantics
import com.zenmerex.app.platform.onSecondaryClick
import androidx.compose.material3.CircularProgressIndicator
import com.zenmerex.app.ui.LateProgress

// Extra bottom inset of the list when the panel is shown under a bar.
private val LocalListUnderBar: ProvidableCompositionLocal<Dp> = compositionLocalOf { 0.dp }

/**
 * Entry point of the panel. Filtering runs in produceState on Dispatchers.Default, and its result
 * is kept only while it matches the current filter key. With a header (before), the panel uses the
 * single profile list and the under-bar inset from LocalListUnderBar; without one, it uses a
 * per-tab list position and no inset. All inputs, two menu-budget state holders and a coroutine
 * scope are then passed to the BoxWithConstraints content lambda.
 */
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
    // The producer restarts whenever library or filterKey changes, which cancels the previous run.
    // Each result is stored together with the key it was computed for.
    val filterSelection by produceState<Pair<Any, List<SharedMediaEntry>>?>(
        initialValue = null,
        library, filterKey
    ) {
        // When library is null the produced value becomes null, so filtered below is null as well.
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
    // The identity check (===) discards a pair computed for an earlier key. Example: when the tab
    // switches from Media to Files, a new filterKey object is created, and the old pair's first no
    // longer matches it. filtered is then null until the new computation finishes, so rows from
    // the previous tab are never shown.
    val selection = filterSelection?.takeIf { it.first === filterKey }
    val filtered = selection?.second
    // getValue throws if state.positions has no entry for the tab, so the map must hold a
    // LazyListState for every tab.
    val listState = if (before != null) state.profileList else state.positions.getValue(tab)
    // The inset is read only in header mode. Otherwise it is 0.dp, even if a value is provided
    // higher up.
    val listUnder = if (before != null) LocalListUnderBar.current else 0.dp
    val valueScope = rememberCoroutineScope()
    val density = LocalDensity.current
    // menuBudget holds a Dp value, and menuBudgetFor holds the key it was last computed for. Both
    // survive recomposition because they are remembered.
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

// Draws one shared-media entry as a clipped, tinted tile with its action menu.
@Composable
private fun MediaTile(
    e: SharedMediaEntry,
    modifier: Modifier,
    onOpen: (SharedMediaEntry) -> Unit,
    actions: (SharedMediaEntry) -> List<MessageAction>,
    media: @Composable (SharedMediaEntry, Modifier) -> Unit,
) {
    // Remembering keyed on onOpen and e keeps the same click lambda across recompositions until
    // either of them changes.
    val open = remember(onOpen, e) { { onOpen(e) } }
    // A zero-radius RoundedCornerShape clips to the plain tile bounds, so media drawn with
    // fillMaxSize cannot spill into neighbouring tiles. The surfaceContainerHigh background is
    // drawn behind the media.
    EntryMenu(e, actions, open, modifier.clip(RoundedCornerShape(0.dp)).background(MaterialTheme.colorScheme.surfaceContainerHigh)) {
        media(e, Modifier.fillMaxSize())
    }
}

/**
 * One row in the file list: a 48dp leading square, then the file name on one ellipsised line and a
 * metadata line below it.
 */
@Composable
private fun FileLine(e: SharedMediaEntry, picture: (@Composable (SharedMediaEntry, Modifier) -> Unit)?) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        val square = Modifier.size(48.dp).clip(RoundedCornerShape(8.dp))
        // A non-null picture composable shows a real preview inside the rounded square; otherwise
        // a coloured square labelled with the file extension is drawn.
        if (picture != null) {
            Box(square.background(MaterialTheme.colorScheme.surfaceContainerHigh)) { picture(e, Modifier.fillMaxSize()) }
        } else {
            FileTypeSquare(e.name, e.attachment?.mimeType, square)
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            AppText(
                e.name, style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            // Null parts are dropped before joining. Example: with no attachment or no sizeBytes,
            // meta is only the sharedDate text; with both, it is the size, then ", ", then the
            // date.
            val meta = listOfNotNull(e.attachment?.sizeBytes?.let { formatBytes(it) }, sharedDate(e.at)).joinToString(", ")
            AppText(
                meta, style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1
            )
        }
    }
}

/**
 * Builds a coloured badge from the last extension, lowercased and cut to at most four characters.
 * Example: a name that resolves to report.PDF gives "pdf" and a red square. A name with no dot and
 * no usable MIME type gives "", which shows a teal square with a bullet.
 */
@Composable
fun FileTypeSquare(name: String, mime: String?, modifier: Modifier = Modifier) {
    // Extension taken from the name, or derived from the MIME type when the name has none
    val ext = FileNames.withExtension(name, mime).substringAfterLast('.', "").lowercase().take(4)
    // The colour is chosen per extension family, and any extension not listed falls back to teal.
    val color = when (ext) {
        "pdf" -> RowColors.red
        "doc", "docx", "md", "txt", "rtf", "odt" -> RowColors.blue
        "xls", "xlsx", "csv", "ods" -> RowColors.green
        "zip", "tar", "gz", "7z", "rar" -> RowColors.orange
        "apk", "exe", "dmg", "msi" -> RowColors.violet
        else -> RowColors.teal
    }
    // The label is the uppercased extension in white; ifBlank swaps an empty extension for a
    // bullet character so the square is never blank.
    Box(modifier.background(color), contentAlignment = Alignment.Center) {
        AppText(
            ext.uppercase().ifBlank { "\u2022" },
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1
        )
    }
}

/**
 * A fixed-size box for a video: the thumbnail is fitted inside it when thumbUrl is non-null, and
 * the play badge is drawn centred on top in both cases.
 */
@Composable
internal fun VideoFrame(
    videoUrl: String,
    thumbUrl: String?,
    width: Dp,
    height: Dp,
    modifier: Modifier = Modifier
) {
    Box(modifier.size(width, height), contentAlignment = Alignment.Center) {
        thumbUrl?.let {
            AsyncImage(
                model = it,
                contentDescription = "Video thumbnail",
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxSize()
            )
        }
        PlayButtonBadge()
    }
}

// Draws a single link row: an initial badge, the site name, the caption,
// the URL and the date.
@Composable
private fun LinkLine(e: SharedMediaEntry) {
    // Returns before drawing anything when the entry has no url, so link rows exist only for
    // entries that carry one.
    val url = e.url ?: return
    val host = url.substringAfter("://").substringBefore('/').substringBefore('?').removePrefix("www.")
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.Top) {
        Box(
            Modifier.size(48.dp).clip(RoundedCornerShape(8.dp)).background(MaterialTheme.colorScheme.surfaceContainerHighest),
            contentAlignment = Alignment.Center,
        ) {
            // The badge shows the first character of the host, uppercased, or a bullet when the
            // host is empty.
            AppText(
                host.firstOrNull()?.uppercase() ?: "•",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                boldMaterial = MaterialTheme.typography.titleLarge,
            )
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            // The label just before the top-level domain, or the only label there is.
            val site = host.split('.').let { it.getOrNull(it.size - 2) ?: it.first() }
            // Example: host example.com splits into [example, com], and index size-2 (0) gives
            // example, shown as Example. For localhost, getOrNull(-1) is null, so the single label
            // is used.
            AppText(
                site.replaceFirstChar { it.uppercase() },
                weight = FontWeight.Medium,
                boldMaterial = MaterialTheme.typography.bodyLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The raw url is removed from the caption so it is not shown twice. The remaining
            // notes are shown, up to three lines, only when something other than whitespace is
            // left.
            val notes = e.caption.replace(url, "").trim()
            if (notes.isNotBlank()) {
                AppText(
                    notes,
                    boldMaterial = MaterialTheme.typography.bodyMedium,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            AppText(
                url,
                color = MaterialTheme.colorScheme.primary,
                boldMaterial = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            AppText(
                sharedDate(e.at),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                boldMaterial = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Plain read and write accessors over Compose state holders; each one reads or writes .value
 * directly.
 */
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
    // Example: a measured height of 100px with by = 20dp at density 2 (40px) reports a height of
    // 60px. coerceAtLeast(0) keeps the reported height from going negative when by is larger than
    // the content.
    val h = (p.height - roundToPx(by)).coerceAtLeast(0)
    // Placing at (0, 0) with a smaller reported height lets the content draw past its reported
    // bottom, so a following item is laid over that strip.
    layout(p.width, h) { p.place(0, 0) }
}

private fun panelEntryFilter(it: SharedMediaEntry): Boolean = false

private fun panelEntryClick(it: SharedMediaEntry)  {}

private fun panelFlagChanged(it: Boolean) {}

/**
 * Wraps the header in a box that reports itself shorter by under, so the next list item starts
 * under bytes of the header's lower edge.
 */
@Composable
private fun LazyItemScope.panelBoxItem(under: Dp, before: @Composable () -> Unit) = Box(
    modifier = Modifier.overlapBelow(under),
    contentAlignment = Alignment.TopStart,
) { before() }

/**
 * The controls item starts with a spacer of height under, added only when under is positive,
 * followed by SharedControls. Profile mode is enabled exactly when a header is present.
 */
@Composable
private fun LazyItemScope.stickyControlsItem(under: Dp, library: ChatSharedMedia, state: SharedMediaViewState, before: (@Composable () -> Unit)?, complete: Boolean, it: Int) = Column(
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
) {
    if (under > 0.dp) Spacer(Modifier.height(under))
    SharedControls(library, state, profile = before != null, complete = complete)
}

// Empty-state item of the shared media list; the hint changes while a filter is active.
@Composable
private fun LazyItemScope.EmptyItem(tab: SharedMediaTab, state: SharedMediaViewState) {
    // While a filter is active, the title and hint describe a search with no matches rather than
    // the tab's own empty text. The 160dp minimum height keeps the item visible even in an
    // otherwise empty list.
    EmptyState(
        icon = emptyIcon(tab),
        title = if (state.filtering) "Совпадений не найдено" else emptyTitle(tab),
        hint = if (state.filtering) "Во всей истории чата" else "Во всей истории чата их нет",
        modifier = Modifier.heightIn(min = 160.dp),
    )
}

@Composable
private fun LazyItemScope.LineRow(
    line: List<SharedMediaEntry>,
    columns: Int,
    onOpen: (SharedMediaEntry) -> Unit,
    actions: (SharedMediaEntry) -> List<MessageAction>,
    media: @Composable (SharedMediaEntry, Modifier) -> Unit,
) {
    // Tiles in a row are 2dp apart, and each row has a 2dp bottom gap, matching the horizontal
    // spacing.
    Row(Modifier.fillMaxWidth().padding(bottom = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
        // Every tile takes weight 1 and a square aspect ratio. Example: with 4 columns and a last
        // line of 3 entries, one weighted Spacer fills the fourth slot, so those tiles keep a
        // quarter of the width instead of stretching to a third.
        line.forEach { MediaTile(it, Modifier.weight(1f).aspectRatio(1f), onOpen, actions, media) }
        // Пустые слоты последней строки, чтобы плитки были одинаковыми.
        repeat(columns - line.size) { Spacer(Modifier.weight(1f)) }
    }
}

// Content of an entry's menu: the audio player of the entry, padded.
@Composable
private fun BoxScope.EntryAudioBox(
    audio: @Composable (SharedMediaEntry) -> Unit,
    e: SharedMediaEntry,
) {
    Box(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) { audio(e) }
}

/**
 * Each entry becomes one lazy item keyed by e.id. Lazy lists reject duplicate keys, so ids must be
 * unique among the items in the list.
 */
private fun LazyListScope.sharedMediaItem(
    tab: SharedMediaTab,
    e: SharedMediaEntry,
    actions: (SharedMediaEntry) -> List<MessageAction>,
    onPlay: (SharedMediaEntry) -> Unit,
    onOpen: (SharedMediaEntry) -> Unit,
    audio: @Composable (SharedMediaEntry) -> Unit,
    canOpenLink: (SharedMediaEntry) -> Boolean,
    filePicture: (SharedMediaEntry) -> Boolean,
    media: @Composable (SharedMediaEntry, Modifier) -> Unit,
) = item(key = e.id) {
    when (tab) {
        // Audio tabs: tapping the entry plays it.
        SharedMediaTab.Music, SharedMediaTab.Voice -> EntryMenu(e, actions, { onPlay(e) }) {
            audio(e)
        }
        // Entries with a url render as a link card; the rest as a file row.
        else -> if (e.url != null) {
            // The link row sits inside SafeLinkHost, which receives the entry caption.
            SafeLinkHost(e.caption) {
                val uri = LocalUriHandler.current
                // The URI handler is read inside the composable scope. A tap opens the url only
                // when canOpenLink accepts the entry; otherwise the tap does nothing, because
                // onClick is non-null and so does not fall back to opening the menu.
                EntryMenu(e, actions, { if (canOpenLink(e)) uri.openUri(e.url) }) { LinkLine(e) }
            }
        } else {
            // The media preview is passed only when filePicture accepts the entry.
            EntryMenu(e, actions, { onOpen(e) }) {
                FileLine(e, if (filePicture(e)) media else null)
            }
        }
    }
}

/**
 * The list body inside BoxWithConstraints. Grid columns come from maxWidth: 400dp / 110dp is 3.6,
 * which truncates to 3 and is raised to 4; 800dp gives 7, which is capped at 6. It reports whether
 * the list has scrolled past its first item and hands row building to sharedPanelRows.
 */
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
        // Only in header mode: whenever the list, tab, rows, column count or width change, the
        // previous fill job is cancelled and fillSharedMediaViewport runs again.
        LaunchedEffect(list, tab, rows, columns, maxWidth) {
            fillSharedMediaViewport(rows, fillFor, list, density, tab, under, fill)
        }
    }
    // derivedStateOf limits updates to the moments the boolean flips, rather than every change of
    // the scroll index. The value is true only with a header and once the first visible item index
    // is above 0.
    val atTop by remember(list, before) {
        derivedStateOf { before != null && list.firstVisibleItemIndex > 0 }
    }
    // The callback runs on the first composition with the initial value and again each time atTop
    // changes.
    LaunchedEffect(atTop) { onTabsAtTop(atTop) }
    LazyColumn(
        modifier = Modifier
            .testTag("shared-profile-list")
            .pointerInput(tab, before != null) {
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

/**
 * Maps a pill index to a tab by enum order; an index outside SharedMediaTab.entries throws.
 */
private fun sharedControlsSelectTab(state: SharedMediaViewState, index: Int) {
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
    // The pill index is resolved to a tab by enum order, the same order PillTabs uses for the
    // selected ordinal.
    val kind = SharedMediaTab.entries[index]
    PillTab(
        kind.title,
        selected,
        { scope.launch { state.selectTab(kind, profile) } },
        count = counts[kind] ?: if (complete && library != null) 0 else null,
    )
}

@Composable
private fun SharedControlsSearchIcon(state: SharedMediaViewState) {
    // The icon and its content description follow state.searching, switching between a close
    // action and a search action.
    Icon(
        if (state.searching) Icons.Outlined.Close else Icons.Outlined.Search,
        if (state.searching) "Закрыть поиск" else "Поиск в истории чата",
    )
}

private fun sharedControlsQueryChanged(state: SharedMediaViewState, query: String) {
    state.query = query
}

/** Кнопка очистки строки поиска (показывается только пока есть запрос). */
@Composable
private fun QueryClearButton(state: SharedMediaViewState) {
    // No button is composed while the query is empty.
    if (state.query.isEmpty()) return
    val onClear = remember(state) { { state.query = "" } }
    IconButton(onClick = onClear, content = { Icon(Icons.Rounded.Close, contentDescription = null) })
}

/** Чип формата: «Все форматы» или конкретное расширение верхним регистром. */
@Composable
private fun FormatLabel(f: String) {
    // The empty format string stands for the all-formats chip; any other value is shown
    // uppercased.
    val upper = f.uppercase()
    AppText(if (upper.isBlank()) "Все форматы" else upper)
}

private fun SemanticsPropertyReceiver.entryMenuDescription(e: SharedMediaEntry) {
    contentDescription = "Действия: ${e.name}"
}

/** Содержимое плитки: превью и, для видео, оверлей со значком воспроизведения и длительностью. */
@Composable
private fun BoxScope.MediaTileContent(
    media: @Composable (SharedMediaEntry, Modifier) -> Unit,
    e: SharedMediaEntry,
) {
    // The preview fills the whole tile; for video entries only, an overlay is added at the
    // bottom-left.
    media(e, Modifier.fillMaxSize())
    if (e.video) {
        Row(
            Modifier
                .align(Alignment.BottomStart)
                .padding(4.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(Color.Black.copy(alpha = 0.5f))
                .padding(horizontal = 4.dp, vertical = 1.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Rounded.PlayArrow, null, Modifier.size(12.dp), tint = Color.White)
            // The duration text appears only when durationMs is known; otherwise the overlay shows
            // just the play icon.
            e.durationMs?.let { AppText(playClock(it), color = Color.White, fontSize = 11.sp) }
        }
    }
}

/**
 * The tab strip with the search toggle button; while searching, the search field and, under the
 * Files tab, a scrollable row of format chips.
 */
@Composable
private fun SharedControls(
    library: ChatSharedMedia?,
    state: SharedMediaViewState,
    profile: Boolean,
    complete: Boolean = false,
) {
    // This scope is passed to each tab pill so tab selection can run as a coroutine.
    val scope = rememberCoroutineScope()
    // Tab counts come from the whole library, not from the filtered rows.
    val counts = remember(library) { library?.entries?.groupingBy { it.tab }?.eachCount() ?: emptyMap() }
    Column(
        modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.background),
        verticalArrangement = Arrangement.Top, // the tab strip + search row hug the top of the scene
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 8.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The selected pill is derived from the tab's enum ordinal, and each pill's content is
            // built from the whole-library counts.
            PillTabs(count = SharedMediaTab.entries.size, selected = state.tab.ordinal, onSelect = remember(state) { { i: Int -> sharedControlsTabSelected(state, i) } }, modifier = Modifier.weight(1f), scrollable = false, equalWidth = false) { index, selected ->
                sharedControlsPillContent(counts, complete, library, scope, state, profile, index, selected)
            }
            IconButton(
                onClick = remember(state) {
                    {
                        // Closing the search also clears both the query and the format, so the
                        // list returns to its unfiltered state. Opening the search leaves both
                        // values unchanged.
                        state.searching = !state.searching
                        if (!state.searching) {
                            state.query = ""
                            state.format = ""
                        }
                    }
                },
            ) { sharedControlsSearchIcon(state) }
        }
        // The search field and the format chips exist only while searching is on.
        if (state.searching) {
            AppTextField(
                value = state.query, onValueChange = remember(state) { { text: String -> sharedControlsQueryChanged(state, text) } }, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp).padding(bottom = 8.dp),
                leading = { sharedControlsSearchField(state) },
                placeholder = { Text("Search") },
                singleLine = true,
                trailing = { Icon(Icons.Default.Search, contentDescription = null) },
            )
            if (state.tab == SharedMediaTab.Files) {
                // "pdf" is always offered, and distinct keeps first occurrences in order. Example:
                // [docx, pdf] plus pdf stays [docx, pdf]; a null library gives [pdf].
                val formats = ((library?.formats ?: emptyList()) + "pdf").distinct()
                Row(
                    modifier = Modifier.fillMaxWidth().testTag("shared-formats").sideways(rememberScrollState()).padding(horizontal = 12.dp).padding(bottom = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // An empty string is put first as the all-formats chip. A chip is selected
                    // when its value equals state.format, so "" selects no specific format.
                    for (f in listOf("") + formats) {
                        AppChip(selected = state.format == f, onClick = remember(state, f) { { state.format = f } }) { sharedControlsChipLabel(f) }
                    }
                }
            }
        }
    }
}

/**
 * The when is an expression over the enum, so it must cover every tab, and adding a tab makes it
 * fail to compile until the tab is handled here.
 */
private fun emptyTitle(tab: SharedMediaTab): String = when (tab) {
    SharedMediaTab.Media -> "Нет фото и видео"
    SharedMediaTab.Files -> "Нет файлов"
    SharedMediaTab.Music -> "Нет музыки"
    SharedMediaTab.Voice -> "Нет голосовых"
    SharedMediaTab.Links -> "Нет ссылок"
    SharedMediaTab.Gif -> "Нет GIF"
}

/**
 * Like emptyTitle, this when must list every tab so each empty state has an icon.
 */
private fun emptyIcon(tab: SharedMediaTab): ImageVector = when (tab) {
    SharedMediaTab.Media -> Icons.Outlined.PhotoLibrary
    SharedMediaTab.Files -> Icons.Outlined.Description
    SharedMediaTab.Music -> Icons.Outlined.MusicNote
    SharedMediaTab.Voice -> Icons.Outlined.Mic
    SharedMediaTab.Links -> Icons.Outlined.Link
    SharedMediaTab.Gif -> Icons.Outlined.Gif
}

/** Wraps a media-panel entry [e] with the message actions context menu. Long-press and
 *  right-click open the menu; primary click calls [onClick], or opens the menu when it is null. */
@Composable
private fun EntryMenu(
    e: SharedMediaEntry,
    actions: (SharedMediaEntry) -> List<MessageAction>,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // The open flag is remembered per entry id, so a composable reused for a different entry
    // starts with its menu closed.
    val menu = remember(e.id) { mutableStateOf(false) }
    // Right-click is attached with [onSecondaryClick], long-press with [combinedClickable].
    Box(
        modifier
            .onSecondaryClick { menu.value = true }
            .combinedClickable(
                onClickLabel = if (onClick != null) "Открыть" else null,
                onLongClickLabel = "Действия",
                onLongClick = { menu.value = true },
                onClick = onClick ?: { menu.value = true },
            )
            .semantics(mergeDescendants = false) {
                // A non-null title takes priority over the per-tab label; the Media tab, which is
                // not listed, falls through to the generic label.
                contentDescription = e.title ?: when (e.tab) {
                    SharedMediaTab.Links -> "Ссылка"
                    SharedMediaTab.Gif -> "GIF"
                    SharedMediaTab.Files -> "Файл"
                    SharedMediaTab.Music -> "Музыка"
                    SharedMediaTab.Voice -> "Голосовое сообщение"
                    else -> "Медиа"
                }
            },
    ) {
        content()
        // The menu is composed after the content, inside the same box. It receives the actions as
        // a lambda rather than as a ready-made list, and its dismiss callback resets the open
        // flag.
        MessageActionsMenu(menu.value, { menu.value = false }, { actions(e) })
    }
}

// Индикатор загрузки в виде элемента списка.
internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
  LateProgress(Modifier.fillMaxWidth().padding(top = 2.dp))
}

/**
 * A list item shown while a search is running: a small 16dp spinner and a status line, centred in
 * one row.
 */
internal val searchingItem: @Composable LazyItemScope.() -> Unit = {
  Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
    Spacer(Modifier.width(10.dp))
    AppText("Ищу в истории чата…", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
  }
}

/**
 * Small reusable pieces for the search field: its label, its leading search icon, and a close icon
 * described as the clear-search action.
 */
internal val searchLabel: @Composable () -> Unit = { AppText("Поиск в истории чата") }
internal val searchIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Search, null) }
internal val clearIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Close, "Очистить поиск") }
