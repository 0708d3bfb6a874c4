/*
 * Builds and shows the shared-media library of an agent chat session. `rememberAgentLibrary` keeps
 * one `AgentLibrary` per client and chat id. While the panel is open, it scans the chat's media
 * index and rebuilds the catalogue off the main thread, writing the results back into that state.
 * `AgentSharedMedia` reads the same state to feed `ChatSharedMediaPanel`, wiring its callbacks to
 * private helpers. Those helpers turn an entry into a file target, a play item or a playback
 * queue, and set `notice` when a message or file is gone.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.zenmerex.app.core.model.ChatSharedMedia
import com.zenmerex.app.core.model.SessionMessageContents
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.contracts.ActionOutcome
import com.zenmerex.app.core.contracts.AttachmentKind
import com.zenmerex.app.core.contracts.ChatRef
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.MessageFileContext
import com.zenmerex.app.core.model.MessagePresentation
import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.SharedMediaEntry
import com.zenmerex.app.core.model.SharedMediaTab
import com.zenmerex.app.core.people.ChatMediaIndex
import com.zenmerex.app.core.player.NowPlaying
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.files.FileTarget
import com.zenmerex.app.ui.files.LocalOpenFile
import com.zenmerex.app.ui.files.LocalOpenGallery
import com.zenmerex.app.ui.files.LocalRemoteFiles
import com.zenmerex.app.ui.files.MediaThumb
import com.zenmerex.app.ui.files.RemoteFiles
import com.zenmerex.app.ui.files.rememberFileMenus
import com.zenmerex.app.ui.files.rememberVideoProbe
import com.zenmerex.app.ui.files.playItemOf
import com.zenmerex.app.ui.files.sameFile
import com.zenmerex.app.ui.media.AudioListRow
import com.zenmerex.app.ui.media.playClock
import com.zenmerex.app.ui.video.VideoCover
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Snapshot-state holder shared by the build effect, which writes `contents`, `library` and
 * `places`, and by the panel callbacks, which set `notice` and bump `round`.
 */
@Stable
class AgentLibrary {
    /** Каталог библиотеки. */
    var library by mutableStateOf<ChatSharedMedia?>(null)
    /** Тексты сообщений. */
    var contents by mutableStateOf<SessionMessageContents?>(null)
    /**
     * Keyed by an entry's `messageKey`; a missing key means author and scroll position are unknown
     * for that entry.
     */
    var places by mutableStateOf<Map<String, Place>>(emptyMap())
    /**
     * Set by caption checks, "show in chat" and `openEntry` when a message or file is gone. It is
     * cleared by retry and at the start of `openEntry`, and it takes priority over the index error
     * in the panel.
     */
    var notice by mutableStateOf<String?>(null)

    /** Счётчик обновлений. */
    var round by mutableIntStateOf(0)

    /**
     * `row` and `seq` are what `onShowMessage` receives; `author` labels voice rows and file
     * folders.
     */
    class Place(val row: String, val seq: Long, val author: String)
}

/** Стейт библиотеки сессии и индекс медиа чата, привязанные к chat.id. */
@Composable
fun rememberAgentLibrary(
    client: HappierClient, chat: ChatRef?, open: Boolean, items: List<ChatItem>,
    rows: Collection<RawMessage>, context: MessageFileContext, agentName: String,
    authorOf: (ChatItem.User) -> String,
): Pair<AgentLibrary, ChatMediaIndex.State?> {
    // Keying on the chat id gives a new, empty holder whenever the chat changes, including to or
    // from null.
    val lib = remember(client, chat?.id) { AgentLibrary() }
    // With no chat there is no index, so `indexState` is null and the panel sees not scanning and
    // not complete.
    val index = remember(client, chat?.id) { chat?.id?.let { client.mediaIndex(it) } }
    val indexState = index?.state?.collectAsState()?.value
    // При открытии и по «Обновить» (round) дочитываем индекс медиа чата.
    LaunchedEffect(index, open, lib.round) { if (open) index?.scan() }
    // Библиотеку пересобираем при открытии и при смене индекса, сообщений или версии изменений чата.
    val versions by client.messageChanges.versions.collectAsState()
    // A chat with no recorded change version uses 0.
    val changeVersion = chat?.id?.let { versions[it] } ?: 0L
    // Any key change cancels a build still running and starts a new one, so only the latest inputs
    // reach `lib`.
    LaunchedEffect(open, chat, indexState?.rows, items, rows, context, changeVersion) {
        // When closed or chatless the previous results stay in `lib`; they are not cleared.
        if (open && chat != null) {
            // Сборка идёт на Default, не на главном потоке.
            val previous = indexState?.rows.orEmpty()
            // The rows already in the index are handed to `buildLibrary` as the media source next
            // to the raw rows and items.
            val (contents, lib2, places2) = withContext(Dispatchers.Default) {
                buildLibrary(rows, items, previous, chat, context, agentName, changeVersion, authorOf, client)
            }
            // These writes run after `withContext` returns to the effect's context; a cancelled
            // build never reaches them.
            lib.contents = contents
            lib.library = lib2
            lib.places = places2
        }
    }
    // The index state is returned alongside so callers can pass it straight to `AgentSharedMedia`.
    return lib to indexState
}

/** Вкладки медиа сессии агента поверх [ChatSharedMediaPanel]. */
@Composable
fun AgentSharedMedia(
    client: HappierClient,
    lib: AgentLibrary,
    indexState: ChatMediaIndex.State?,
    state: SharedMediaViewState,
    before: @Composable () -> Unit,
    onShowMessage: (String, Long) -> Unit,
    onTabsAtTop: (Boolean) -> Unit,
    history: (LazyListScope.(sectionTitle: String) -> Unit)?,
) {
    // Captured at composition; every callback below uses this value until the next recomposition.
    val contents = lib.contents
    val remoteFiles = LocalRemoteFiles.current
    val openFile = LocalOpenFile.current
    val openGallery = LocalOpenGallery.current
    val menus = rememberFileMenus()
    val agentLibrary = lib.library
    // Comparing with true treats a missing index as not scanning and not complete.
    val scanning = indexState?.scanning == true
    val complete = indexState?.complete == true
    val notice = lib.notice ?: indexState?.error

    ChatSharedMediaPanel(
        library = agentLibrary,
        state = state,
        scanning = scanning,
        complete = complete,
        libraryNotice = notice,
        onRetry = { lib.notice = null; lib.round++ },
        onOpen = { entry -> openEntry(lib, openFile, openGallery, contents, client, remoteFiles, entry) },
        openActions = { entry ->
            val target = agentSharedMediaTarget(contents, client, remoteFiles, lib, entry)
            buildList {
                // "Show in chat" is always offered, even when the file can't be resolved; the
                // helper reports that case through `notice`.
                add(MessageAction("Показать в чате", Icons.Outlined.ChatBubbleOutline) {
                    agentSharedMediaShow(lib, onShowMessage, contents, entry)
                })
                if (target != null) {
                    // Music and voice entries get no open action, since they play inline through
                    // their row.
                    if (entry.tab != SharedMediaTab.Music && entry.tab != SharedMediaTab.Voice)
                        add(MessageAction("Открыть", Icons.AutoMirrored.Outlined.OpenInNew) {
                            openEntry(lib, openFile, openGallery, contents, client, remoteFiles, entry)
                        })
                    addAll(menus.of(target))
                }
            }
        },
        // Подпись сообщения изменилась или сообщение недоступно — показываем плашку.
        captionIntact = { entry ->
            val content = (contents?.resolveNow(entry.message) as? ActionOutcome.Completed)?.value
            val intact = content != null && content.text == entry.caption
            if (!intact) lib.notice = "Сообщение изменено или больше недоступно"
            intact
        },
        itemContent = { entry, modifier ->
            val target = remember(entry.id, contents) {
                // Recomputed only when the entry or the message contents change, not on each
                // recomposition.
                agentSharedMediaTarget(contents, client, remoteFiles, lib, entry)
            }
            if (entry.video) {
                // Videos show a probed cover frame; other entries use a 48 dp thumbnail.
                val probe = rememberVideoProbe(target, null)
                VideoCover(probe?.cover, null, entry.name, modifier)
            } else {
                MediaThumb(target, null, 48.dp, modifier = modifier, onClick = null)
            }
        },
        imageThumb = { it.attachment?.kind == AttachmentKind.Image },
        // Строка аудио: для музыки — теги трека, для голосовых — дата, автор и длительность.
        thumbContent = { entry ->
            val item = remember(entry.id, contents) {
                // Null when the file can't be resolved, in which case no audio row is drawn.
                agentSharedMediaPlayItem(contents, client, remoteFiles, lib, entry)
            }
            if (item != null && entry.tab == SharedMediaTab.Music) {
                val known by NowPlaying.known.collectAsState()
                val tags = known[item.id]
                // A zero or missing duration becomes null and is dropped by `listOfNotNull`. With
                // no tags the subtitle is just the fallback artist label.
                val length = (tags?.durationMs ?: 0L).takeIf { it > 0 }?.let(::playClock)
                // The queue lambda builds the tab's queue only when playback asks for it.
                AudioListRow(
                    item,
                    { agentSharedMediaQueue(lib, contents, client, remoteFiles, entry.tab) },
                    tags?.title ?: entry.name,
                    listOfNotNull(tags?.artist ?: "Неизвестен", length).joinToString(" • "),
                )
            } else if (item != null) {
                // Voice entries show date, the message author from `places` and their own
                // duration; missing parts are skipped.
                AudioListRow(
                    item,
                    { agentSharedMediaQueue(lib, contents, client, remoteFiles, entry.tab) },
                    sharedVoiceDate(entry.at),
                    listOfNotNull(agentSharedMediaPlace(lib, entry)?.author,
                        entry.durationMs?.let(::playClock)).joinToString(" • "),
                )
            }
        },
        playEntry = { entry ->
            agentSharedMediaPlayItem(contents, client, remoteFiles, lib, entry)
                ?.let { NowPlaying.toggle(it.id, { agentSharedMediaQueue(lib, contents, client, remoteFiles, entry.tab) }) }
        },
        before = before, onTabsAtTop = onTabsAtTop, history = history,
    )
}

/** Сообщение, в котором лежит вложение записи. */
private fun agentSharedMediaPlace(lib: AgentLibrary, entry: SharedMediaEntry) = lib.places[entry.messageKey]

/** Файл вложения с автором, датой и подписью сообщения; null, если контента или вложения нет. */
private fun agentSharedMediaTarget(contents: SessionMessageContents?, client: HappierClient, remoteFiles: RemoteFiles,
    lib: AgentLibrary, entry: SharedMediaEntry): FileTarget? {
    // The result is null when contents, the attachment or the repository target is missing.
    val active = contents ?: return null
    val attachment = entry.attachment ?: return null
    val place = agentSharedMediaPlace(lib, entry)
    val media = client.mediaRepository.target(active, attachment.handle, remoteFiles) ?: return null
    // Joins author and formatted time with " · ". With no place and `at` of 0 the folder is an
    // empty string.
    val folder = listOfNotNull(place?.author, entry.at.takeIf { it > 0 }?.let(::viewerWhen)).joinToString(" · ")
    // Caption preview capped at 300 characters; a null preview leaves the snapshot null.
    val note = MessagePresentation.preview(entry.caption)?.take(300)
    return media.copy(folder = folder, snapshot = note)
}

/** Сообщение записи ещё доступно. */
private fun agentSharedMediaAlive(contents: SessionMessageContents?, entry: SharedMediaEntry) =
    contents?.resolveNow(entry.message) is ActionOutcome.Completed

/** «Показать в чате»: прокрутить к сообщению, а если оно недоступно — показать плашку. */
private fun agentSharedMediaShow(lib: AgentLibrary, onShowMessage: (String, Long) -> Unit,
    contents: SessionMessageContents?, entry: SharedMediaEntry) {
    val place = agentSharedMediaPlace(lib, entry)
    // Scrolling needs both a known place and a message that still resolves; otherwise only the
    // notice is shown.
    if (place != null && agentSharedMediaAlive(contents, entry)) onShowMessage(place.row, place.seq)
    else lib.notice = "Сообщение больше недоступно"
}

// Открывает файл записи; медиа — в галерее вместе с остальными медиа вкладки.
private fun openEntry(lib: AgentLibrary, openFile: (FileTarget) -> Unit, openGallery: ((List<FileTarget>, Int) -> Unit)?,
    contents: SessionMessageContents?, client: HappierClient, remoteFiles: RemoteFiles, entry: SharedMediaEntry) {
    // Cleared first so a stale notice doesn't outlive a successful open.
    lib.notice = null
    val target = agentSharedMediaTarget(contents, client, remoteFiles, lib, entry)
    if (target == null) { lib.notice = "Сообщение или файл больше недоступны"; return }
    // Only the Media tab opens in the gallery; every other tab opens the single file.
    if (entry.tab != SharedMediaTab.Media) { openFile(target); return }
    // Gallery pages follow library order over Media entries. The current entry reuses its target,
    // and any entry that fails to resolve is dropped.
    val targets = lib.library?.entries.orEmpty().filter { it.tab == SharedMediaTab.Media }
        .mapNotNull { other -> if (other.id == entry.id) target else agentSharedMediaTarget(contents, client, remoteFiles, lib, other) }
    // If the target isn't found the index is -1, and the code falls back to opening the single
    // file, as it does when no gallery is provided.
    val start = targets.indexOfFirst { it.sameFile(target) }
    if (openGallery != null && start >= 0) openGallery(targets, start) else openFile(target)
}

/**
 * Also feeds the tab queue, which filters the library to one tab, sorts by `at` ascending and
 * drops entries that give no play item.
 */
private fun agentSharedMediaPlayItem(contents: SessionMessageContents?, client: HappierClient, remoteFiles: RemoteFiles,
    lib: AgentLibrary, entry: SharedMediaEntry) =
    agentSharedMediaTarget(contents, client, remoteFiles, lib, entry)?.playItemOf(remoteFiles, entry.at)

/** Очередь воспроизведения вкладки по времени записей. */
private fun agentSharedMediaQueue(lib: AgentLibrary, contents: SessionMessageContents?, client: HappierClient,
    remoteFiles: RemoteFiles, tab: SharedMediaTab) =
    lib.library?.entries.orEmpty().filter { it.tab == tab }.sortedBy { it.at }
        .mapNotNull { agentSharedMediaPlayItem(contents, client, remoteFiles, lib, it) }
