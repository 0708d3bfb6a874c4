package com.zenmerex.app.ui.files

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.chat.MessageAction
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import com.zenmerex.app.core.contracts.MediaLease
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.ui.chat.AttachmentOwnMenu
import com.zenmerex.app.ui.chat.PictureLine
import com.zenmerex.app.ui.chat.attachmentClicks
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.zenmerex.app.ui.video.VideoCovers
import com.zenmerex.app.ui.video.VideoProbe
import java.util.concurrent.CancellationException
import androidx.compose.material.icons.automirrored.outlined.InsertDriveFile
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.zenmerex.app.core.model.FileKind
import com.zenmerex.app.core.player.PlayItem
import com.zenmerex.app.ui.video.RoundVideo
import com.zenmerex.app.ui.video.TranscribeAt
import com.zenmerex.app.core.player.AudioTags
import com.zenmerex.app.core.player.PlayKind
import com.zenmerex.app.ui.WindowWidth
import com.zenmerex.app.ui.windowClass
import androidx.compose.runtime.key
import com.zenmerex.app.core.model.MediaRefs
import com.zenmerex.app.ui.chat.BubbleAttachment
import com.zenmerex.app.ui.chat.BubbleAudio
import com.zenmerex.app.ui.chat.BubbleFile
import com.zenmerex.app.ui.chat.BubblePhotos
import com.zenmerex.app.ui.chat.BubbleRound
import com.zenmerex.app.ui.chat.BubbleVideo
import com.zenmerex.app.ui.chat.BubbleVoice
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import com.zenmerex.app.core.contracts.AttachmentDescriptor
import com.zenmerex.app.core.contracts.AttachmentHandle
import com.zenmerex.app.core.contracts.AttachmentKind
import com.zenmerex.app.core.contracts.AttachmentProvenance
import com.zenmerex.app.core.contracts.MessageContent
import com.zenmerex.app.core.model.RemotePath
import com.zenmerex.app.core.text.MarkdownImages
import com.zenmerex.app.ui.chat.InlineImages
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import com.zenmerex.app.core.model.AttachmentRef
import com.zenmerex.app.ui.AppText
import androidx.compose.material.icons.outlined.BrokenImage
import androidx.compose.material3.Icon
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.zenmerex.app.ui.chat.InlinePicture
import com.zenmerex.app.ui.chat.MediaCard
import com.zenmerex.app.ui.chat.formatBytes
import com.zenmerex.app.ui.video.VideoCover
import kotlin.comparisons.minOf
import androidx.compose.runtime.State

val LocalPresentedMedia = staticCompositionLocalOf<PresentedMedia?> { null }

private val AttachmentsMax = 420.dp

/** Сколько байтов грузить для обложки видео: 20 МБ. */
const val VIDEO_COVER_FETCH_MAX = 20L * 1024 * 1024

/**
 * Hands [target] to the viewer in [LocalPresentedMedia] from a disposable effect keyed on the
 * viewer, the target's media and [ready]; [valid] is always read at its latest value.
 */
@Composable
private fun PresentMedia(target: FileTarget?, ready: Boolean, valid: () -> Boolean = { true }) {
    val presented = LocalPresentedMedia.current
    // Valid is read through this state, so a new lambda on recomposition doesn't restart the
    // effect or present the media again.
    val liveValid = rememberUpdatedState(valid)
    val media = target?.media
    DisposableEffect(presented, media, ready) {
        // The mount made by this run is closed on dispose, so a key change withdraws the old
        // media before the next run presents.
        mountPresentedMedia(ready, target, presented, liveValid)
    }
}

/** Menu for [target] built from [rememberFileMenus]; empty when [target] is null. */
@Composable
fun rememberFileMenu(target: FileTarget?): () -> List<MessageAction> {
    val menus = rememberFileMenus()
    // Keyed on target and menus, so callers keep the same lambda until either changes; the list is
    // rebuilt on each call.
    return remember(target, menus) { { if (target == null) emptyList() else menus.of(target) } }
}

@Composable
fun rememberFileMenus(): FileMenus {
    val save = LocalSaveFile.current
    val forward = LocalForwardFile.current
    val saves = LocalChatSaves.current
    val revealer = rememberRevealer()
    // FileMenus is rebuilt only when one of the four inputs changes.
    return remember(save, forward, saves, revealer) { FileMenus(save, forward, saves, revealer) }
}

/** Пункт «Показать в проводнике» для [target]. */
internal fun revealAction(r: Revealer, target: FileTarget): MessageAction =
    MessageAction(label = "Показать в проводнике", icon = Icons.Outlined.FolderOpen) { r.reveal(target) }

/**
 * [revealAction] behind remember; null without a revealer or a target. The list is empty while
 * the revealer has no file for [target].
 */
@Composable
private fun rememberRevealMenu(target: FileTarget?): (() -> List<MessageAction>)? {
    val revealer = rememberRevealer() ?: return null
    if (target == null) return null
    return remember(target, revealer) {
        { listOfNotNull(if (revealer.fileFor(target) != null) revealAction(revealer, target) else null) }
    }
}

@Composable
fun MediaThumb(
    target: FileTarget?,
    local: File?,
    size: Dp,
    file: FileTarget? = null,
    inText: Modifier? = null,
    inBlock: Modifier? = null,
    ownHeight: Boolean = false,
    onClick: () -> Unit,
) {
    val menuTarget = file ?: target ?: local?.let { FileTarget.local(it) }
    val menu = rememberFileMenu(menuTarget)
    val saving = LocalChatSaves.current?.let { saves -> menuTarget?.let { saves.stepOf(it) } }
    val files = LocalRemoteFiles.current
    val mediaVersion = target?.media?.repository?.changes?.collectAsState()?.value
    var lease by remember(target?.media, target?.path) { mutableStateOf<MediaLease?>(null) }
    // The lease is closed whenever the media or path key changes, or the thumbnail leaves
    // composition, so a held file never outlives its target.
    DisposableEffect(target?.media, target?.path) {
        onDispose {
            lease?.close()
            lease = null
        }
    }
    // Small thumbnails are decoded at a lower edge size.
    val edge = if (size.value in 1f..160f) 480 else 1280
    var state by remember(files, target?.media, target?.path, local?.path) {
        mutableStateOf<ThumbState>(ThumbState.Loading)
    }
    LaunchedEffect(target?.media, target?.path, local?.path, mediaVersion) {
        // A still-valid lease with a decoded image means a repository change needs no new decode;
        // only a lost lease or a missing image reloads.
        if (lease?.valid == true && state is ThumbState.Ready) return@LaunchedEffect
        state = ThumbState.Loading
        if (lease?.valid == false) {
            lease?.close()
            lease = null
        }
        state = runCatching {
            val path = if (target?.media != null) {
                if (lease == null) {
                    lease = acquireMedia(target, files, true, maxEdgePx = edge)
                }
                lease!!.file
            } else {
                // An existing local file is used as is; otherwise both the remote files source and
                // the target are required, and either missing fails with its message.
                local?.takeIf { it.exists() } ?: run {
                    checkNotNull(files) { "нет доступа" }
                    checkNotNull(target) { "нет пути" }
                    files.get(target)
                }
            }
            withContext(Dispatchers.IO) {
                decodeImage(path, edge)
            } ?: error("не изображение")
        }.fold(
            onSuccess = { ThumbState.Ready(it) },
            onFailure = {
                ThumbState.Failed(if (FileErrors.isMissing(it)) "Файл не найден" else ErrorText.of(it, "недоступно"))
            },
        )
    }
    PresentMedia(target, state is ThumbState.Ready) { lease?.valid ?: false }
    val shape = RoundedCornerShape(12.dp)
    val failed = state as? ThumbState.Failed
    val sized = inText ?: inBlock?.takeIf { ownHeight }
    // When the caller sizes the view, a failure is shown as a text line instead of an empty box.
    if (sized != null && failed != null) {
        PictureLine(
            target?.name ?: local?.name ?: "картинка",
            if (failed.why == "Файл не найден") "нет файла" else failed.why,
            true,
        )
        return
    }
    // For example, 4000×1000 gives 4, clamped to 3, and a zero height is treated as 1; before any
    // image is ready, 4:3 is used.
    val ratio = (state as? ThumbState.Ready)?.bmp?.let {
        (it.width.toFloat() / it.height.coerceAtLeast(1)).coerceIn(0.4f, 3f)
    } ?: (4f / 3f)
    val box = if (sized != null) {
        // Block layouts clamp further, to between 0.62 and 1.8.
        sized.aspectRatio(if (inBlock != null) ratio.coerceIn(0.62f, 1.8f) else ratio)
    } else {
        inBlock ?: Modifier.size(size)
    }
    val surface = if (inBlock != null) {
        box.background(MaterialTheme.colorScheme.surfaceContainerHigh)
    } else {
        box
            .clip(shape)
            .background(MaterialTheme.colorScheme.surfaceContainerHigh)
            .attachmentClicks(onClick, "Открыть", menu)
    }

    AttachmentOwnMenu(if (inBlock != null) null else rememberRevealMenu(menuTarget)) {
        Box(surface, contentAlignment = Alignment.Center) {
            when (val current = state) {
                is ThumbState.Ready -> {
                    Image(
                        bitmap = current.bmp,
                        contentDescription = target?.name ?: local?.name,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                    )
                }

                is ThumbState.Failed -> {
                    Text(current.why, style = MaterialTheme.typography.labelSmall)
                }

                else -> {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                }
            }
        }
    }
}

/**
 * Starts from the cached probe of an existing local file; otherwise probes a local copy,
 * or leases remote media of at most 20 MiB (unknown size counts as too large) and probes that.
 * Failures leave the probe null.
 */
@Composable
fun rememberVideoProbe(target: FileTarget?, local: File?): VideoProbe? {
    val files = LocalRemoteFiles.current
    // Keyed like the effect below, so a new target or file restarts from its own cached probe
    // instead of keeping the previous one.
    var probe by remember(target?.media, target?.path, local?.path) {
        mutableStateOf<VideoProbe?>(
            local?.takeIf { it.exists() }?.let { VideoCovers.cached(it) }
        )
    }
    LaunchedEffect(target?.media, target?.path, local?.path) {
        // A cached probe needs no further work.
        if (probe != null) return@LaunchedEffect
        probe = runCatching {
            // Prefers the given file, then the target's local path, then the remote cache, and
            // only then leases.
            val localFile = local?.takeIf { it.exists() }
                ?: target?.localPath?.let { File(it) }?.takeIf { it.exists() }
                ?: target?.let { t -> files?.cached(t) }
            when {
                localFile != null ->
                    withContext(Dispatchers.IO) { VideoCovers.of(localFile) }
                target == null -> null
                (target.sizeBytes ?: Long.MAX_VALUE) > 20L * 1024 * 1024 -> null
                else -> {
                    // The lease is closed once probing ends, even when probing throws.
                    acquireMedia(target, files).use { lease ->
                        withContext(Dispatchers.IO) { VideoCovers.of(lease.file) }
                    }
                }
            }
        }.getOrNull()
    }
    return probe
}

/**
 * Resolves a media file for a target, keeps its lease, and starts fetching it when needed.
 */
@Composable
fun rememberMediaFile(
    target: FileTarget?,
    local: File?,
    fetchMax: Long = 20L * 1024 * 1024,
): MediaFileState {
    val remoteFiles = LocalRemoteFiles.current
    val bridge = target?.media
    val targetPath = target?.path
    val localPath = local?.path
    // Initial file prefers the existing local file, then the target's local path, then the remote
    // cache.
    val state = remember(bridge, targetPath, localPath) {
        MediaFileState(
            initial = local?.takeIf { it.exists() }
                ?: target?.localPath?.let { File(it).takeIf(File::exists) }
                ?: target?.let { remoteFiles?.cached(it) },
        )
    }
    // The lease is keyed on the target like `state` above and is released when the
    // target changes or the view leaves composition.
    var lease by remember(bridge, targetPath) { mutableStateOf<MediaLease?>(null) }

    DisposableEffect(bridge, targetPath) {
        onDispose {
            lease?.close()
            lease = null
        }
    }

    // Re-runs when `state` is recreated for new keys or when `asked` changes.
    LaunchedEffect(state, state.asked) {
        val value = state.file
        if (value != null) {
            return@LaunchedEffect
        }
        val resolved = target ?: return@LaunchedEffect
        // Before any request, files larger than `fetchMax` (20 MiB = 20,971,520 bytes by default)
        // are not fetched; an unknown size counts as Long.MAX_VALUE, so it is skipped too.
        if (state.asked == 0 && (resolved.sizeBytes ?: Long.MAX_VALUE) > fetchMax) {
            return@LaunchedEffect
        }
        state.loading = true
        state.failed = false
        // runCatching also catches cancellation; it is rethrown so a cancelled effect is not
        // marked as failed.
        runCatching { acquireMedia(resolved, remoteFiles) }
            .onSuccess { acquired ->
                // Release the previous lease before storing the new one.
                lease?.close()
                lease = acquired
                state.file = acquired.file
            }
            .onFailure { failure ->
                if (failure is CancellationException) throw failure
                state.failed = true
            }
        state.loading = false
    }
    return state
}

/**
 * Round video thumbnail shown through [RoundVideo]. The cover and duration come
 * from the [VideoCovers] cache, else they are probed from the file in the
 * background.
 *
 * [file], when set, is the file the context menu targets; otherwise the menu
 * targets [target], or the [local] file.
 */
@Composable
fun RoundThumb(
    target: FileTarget?,
    local: File?,
    file: FileTarget? = null,
    play: PlayItem? = null,
    queue: (() -> List<PlayItem>)? = remember(play) { { listOfNotNull(play) } },
    transcribeAt: TranscribeAt? = TranscribeAt.Right,
) {
    // Priority is the explicit file, then the target, then the local file.
    val menuTarget = file ?: target ?: local?.let { FileTarget.local(it) }
    val menu = rememberFileMenu(menuTarget)
    val media = rememberMediaFile(target, local)
    val cached = media.file
    // Null until a local copy exists, and nothing is probed then.
    val key = cached?.path
    // Keyed by the path, so a different file starts with fresh state; it is seeded from the cache
    // so a cached cover shows on the first frame.
    val probe = remember(key) { mutableStateOf<VideoProbe?>(cached?.let { VideoCovers.cached(it) }) }
    LaunchedEffect(key) {
        // A cache hit skips the probe. A new path cancels any load still running for the old one.
        if (cached != null && probe.value == null) {
            probe.value = withContext(Dispatchers.IO) { VideoCovers.of(cached) }
        }
    }
    // Ready only once both the local file and its cover exist.
    val ready = cached != null && probe.value?.cover != null
    PresentMedia(target = target, ready = ready)
    RoundVideo(
        file = cached,
        cover = probe.value?.cover,
        durationMs = probe.value?.durationMs,
        name = target?.name ?: local?.name ?: menuTarget?.name ?: "",
        loading = if (media.loading) -1f else null,
        onFetch = remember(media) { { media.fetch() } },
        menuActions = menu,
        playItem = play,
        playQueue = queue,
        transcribeAt = transcribeAt,
    )
}

private const val SAVE_PERCENT = 100
private const val SAVE_RING_WIDTH_DP = 2.5f

/** Status text of a save step: copying, else the download percentage, else downloading. */
fun saveWords(step: SaveStep): String {
    val part = step.part
    return when {
        step.copying -> "Сохраняю…"
        // Null or zero shows plain text rather than "0%". For example, 0.437 shows 43%, and a part
        // above 1 is capped at 100%.
        part != null && part > 0f ->
            "Скачиваю… ${(part * SAVE_PERCENT).toInt().coerceIn(0, SAVE_PERCENT)}%"
        else -> "Скачиваю…"
    }
}

/** Progress ring around the save button: spinner, or fill by the byte part. */
@Composable
private fun SaveRing(step: SaveStep, tint: Color, size: Dp) {
    val part = step.part
    // Uses the same conditions as saveWords, so the spinner always goes with the text that has no
    // percentage.
    if (step.copying || part == null || part <= 0f) {
        CircularProgressIndicator(Modifier.size(size), color = tint, strokeWidth = SAVE_RING_WIDTH_DP.dp)
    } else {
        CircularProgressIndicator(
            progress = { part },
            modifier = Modifier.size(size),
            color = tint,
            strokeWidth = SAVE_RING_WIDTH_DP.dp,
            trackColor = tint.copy(alpha = 0.3f),
        )
    }
}

/** Icon for each file kind. */
fun kindIcon(kind: FileKind): ImageVector = when (kind) {
    FileKind.Image -> Icons.Outlined.Image
    FileKind.Video -> Icons.Outlined.Movie
    FileKind.Pdf -> Icons.Outlined.PictureAsPdf
    FileKind.Markdown -> Icons.Outlined.Description
    FileKind.Text -> Icons.Outlined.Description
    FileKind.Other -> Icons.AutoMirrored.Outlined.InsertDriveFile
}

/**
 * Описание воспроизведения для файла или null, если он не из воспроизводимых (не аудио и не видео-сообщение).
 * [play] даёт файл только через [acquireMedia].
 *
 * [at] — стартовая позиция (0 — с начала, по умолчанию).
 * [kind] — заданный вид; без него — по имени и MIME-типу.
 */
fun playItemOf(
    t: FileTarget,
    files: RemoteFiles?,
    at: Long = 0L,
    kind: PlayKind? = null,
): PlayItem? {
    // An explicit kind skips detection. An unrecognised file yields null.
    val k = kind ?: PlayKind.file(t.name, t.mimeType) ?: return null
    val round = k == PlayKind.Round
    // A round is accepted without the audio check. Every other kind must look like audio by name
    // or MIME type.
    if (!round && !AudioTags.isAudio(t.name, t.mimeType)) return null
    val voice = k == PlayKind.Voice
    // Музыка с известным источником получает ключ из сообщения, а не из байтов.
    val music = t.media?.let { m ->
        val s = m.handle.source
        s?.let { "music:${it.chat.accountId}:${it.chat.id}:${it.idKind}:${it.id}:${m.handle.id}" }
    }
    // Without media, the key comes from machine, path and size, so a file rewritten at the same
    // path with the same size keeps its key.
    val byte = t.media?.let { "media:${it.handle}:${it.version}" } ?: "file:${t.machineId}:${t.path}:${t.sizeBytes}"
    // Голос и кружки всегда идут по байтовому ключу.
    val tagOnly = round || voice
    // For music the key joins the message key (or the handle id when there is no source) with the
    // media version, so a new version gives a new key.
    val sourceKey = if (!tagOnly) (t.media?.let { m -> "${music ?: m.handle.id}:${m.version}" } ?: byte) else byte
    // id keeps the versionless message key when there is one.
    val id = if (!tagOnly) (music ?: sourceKey) else sourceKey
    return PlayItem(
        id = id,
        kind = if (round) PlayKind.Round else if (voice) PlayKind.Voice else PlayKind.Music,
        name = t.name,
        subtitle = if (voice) "Голосовое" else null,
        chat = t.sessionId,
        source = t.media?.handle?.source?.chat,
        at = at,
        available = t.media?.available ?: { true },
        cacheKey = sourceKey,
        // Лиза держится, пока keep не вернёт файл, и закрывается сразу после.
        fetch = { keep -> acquireMedia(t, files).use { lease -> keep(lease.file) } },
    )
}

/**
 * «Открыть картинку» с полноценной галереей. В широком окне — галерея чата
 * (LocalChatGallery), в узком — общая галерея (LocalOpenGallery).
 */
@Composable
fun rememberOpenAmong(images: List<FileTarget>): (FileTarget) -> Unit {
    val open = LocalOpenFile.current
    val gallery = LocalOpenGallery.current
    val chat = LocalChatGallery.current
    val whole = windowClass().width >= WindowWidth.Medium
    // Обработчик пересоздаётся при смене ширины, списка картинок или локальных обработчиков.
    return remember(whole, chat, images, gallery, open) {
        { t: FileTarget ->
            openAmongTarget(whole, chat, images, gallery, open, t)
        }
    }
}

/** Разбирает полученные из чата медиа в пузыри. Подряд идущие фото собираются в один альбом,
 *  кружки и видео получают свои пузыри, голосовые и аудио играют через общую очередь, а любое
 *  прочее вложение показывается карточкой файла. Недоступный файл — той же карточкой с причиной. */
@Composable
fun rememberChatMedia(
    items: List<ChatMediaItem>,
    gallery: List<FileTarget>,
): List<BubbleAttachment> {
    val open = LocalOpenFile.current
    // Кружки в галерею не попадают.
    val images = remember(gallery) { gallery.filterNot { MediaRefs.isRound(it.name) } }
    val openAmong = rememberOpenAmong(images)
    val remote = LocalRemoteFiles.current
    val menus = rememberFileMenus()
    // Плееры доступных звуковых вложений по ключу элемента; их же отдаёт очередь.
    val sounds = remember(items, remote) {
        items.mapNotNull { item ->
            val target = item.target
            // Missing or failed items get no player, so they never enter the queue.
            val play = if (target != null && item.failure == null) playItemOf(target, remote) else null
            if (play != null) item.key to play else null
        }.toMap()
    }
    // The queue is a function over every available sound, voice and audio alike, and is rebuilt
    // only when sounds changes.
    val queue = remember(sounds) { { sounds.values.toList() } }
    return buildList {
        var i = 0
        while (i < items.size) {
            val item = items[i]
            val target = item.target
            if (target == null || item.failure != null) {
                // Недоступный файл показывается карточкой с причиной.
                add(BubbleAttachment.File(BubbleFile(
                    name = item.name, size = item.size ?: 0L,
                    detail = item.failure ?: "Файл сейчас недоступен",
                    missing = true,
                )))
                i++
                continue
            }
            if (item.kind == FileKind.Image) {
                // Подряд идущие доступные фото складываются в один альбом.
                val group = items.drop(i).takeWhile {
                    it.kind == FileKind.Image && it.target != null && it.failure == null
                }
                val alone = group.size == 1
                val onOpenGroup =
                    remember(openAmong, group) { { at: Int -> chatMediaOpen(openAmong, group, at) } }
                val menuGroup = remember(menus, group) { { at: Int -> chatMediaMenus(menus, group, at) } }
                add(
                    BubbleAttachment.Photos(
                        BubblePhotos(
                            count = group.size,
                            width = null,
                            height = null,
                            onOpen = onOpenGroup,
                            actions = menuGroup,
                            ownHeight = alone,
                        ) { at, modifier ->
                            chatMediaRow(group, alone, at, modifier)
                        },
                    ),
                )
                i += group.size
                continue
            }
            // This check must come before the plain video branch, or round videos would get
            // ordinary video bubbles.
            if (item.kind == FileKind.Video && MediaRefs.isRound(item.name)) {
                add(
                    BubbleAttachment.Round(
                        BubbleRound { modifier, at ->
                            chatMediaRound(item, target, sounds, queue, modifier, at)
                        },
                    ),
                )
                i++
                continue
            }
            if (item.kind == FileKind.Video) {
                // key(item.key) ties the probe's remembered state to this item, so it stays with
                // the item when items are inserted or removed before it.
                val probe = key(item.key) { rememberVideoProbe(target, item.local) }
                add(
                    BubbleAttachment.Video(
                        BubbleVideo(
                            width = probe?.width?.takeIf { it > 0 },
                            height = probe?.height?.takeIf { it > 0 },
                            onOpen = remember(openAmong, target) { { openAmong(target) } },
                            actions = menus.of(target),
                        ) { modifier ->
                            chatMediaVideo(target, probe, item, modifier)
                        },
                    ),
                )
                i++
                continue
            }
            // Only items with a player reach here; anything playItemOf did not turn into a player
            // falls through to a file card.
            if (sounds.containsKey(item.key)) {
                val play = sounds.getValue(item.key)
                // Голос и аудио играют одной очередью, но рисуются разными пузырями.
                add(
                    if (play.kind == PlayKind.Voice) BubbleAttachment.Voice(
                        BubbleVoice(play, queue, menus.of(target)),
                    ) else BubbleAttachment.Audio(
                        BubbleAudio(
                            item = play,
                            queue = queue,
                            size = item.size ?: target.sizeBytes ?: 0L,
                            actions = menus.of(target),
                            detail = item.detail,
                        ),
                    ),
                )
                i++
                continue
            }
            // Пока идёт сохранение, подпись показывает его шаг.
            val saves = menus.saves
            val savePart = saves?.stepOf(target)
            val saved = saves?.savedCopy(target) != null
            add(
                BubbleAttachment.File(
                    BubbleFile(
                        name = item.name,
                        size = item.size ?: target.sizeBytes ?: 0L,
                        busy = savePart != null,
                        saved = saved,
                        onSave = menus.saver(target),
                        onOpen = remember(open, target) { { open(target) } },
                        actions = menus.of(target),
                        detail = savePart?.let(::saveWords) ?: item.detail,
                    ),
                ),
            )
            i++
        }
    }
}

/** The folder a file lives in (the file's own path if it has no parent), with the home directory shown as `~`. */
private fun folderOf(t: FileTarget): String =
    (RemotePath.parent(t.path) ?: t.path).replace(Regex("^/home/[^/]+"), "~")

@Composable
fun rememberContentMedia(
    content: MessageContent,
    targetOf: (AttachmentHandle) -> FileTarget?,
    inText: Set<AttachmentHandle> = emptySet()
): List<BubbleAttachment> {
    fun visual(k: AttachmentKind): Boolean =
        k == AttachmentKind.Image || k == AttachmentKind.Video

    // Lightboxes swipe through the message's available images and videos, not just the one tapped.
    val gallery = content.attachments
        .filter { visual(it.kind) && it.unavailable == null }
        .mapNotNull { targetOf(it.handle) }
    // Attachments already shown inside the text get no card of their own.
    val items = content.attachments.filterNot { it.handle in inText }.map { a ->
        val target = targetOf(a.handle)
        ChatMediaItem(
            key = a.handle,
            name = a.name,
            kind = when (a.kind) {
                // Declared images and videos keep their kind; anything else is classified by its
                // file name.
                AttachmentKind.Image -> FileKind.Image
                AttachmentKind.Video -> FileKind.Video
                else -> MediaRefs.kind(a.name)
            },
            size = a.sizeBytes,
            target = target,
            failure = a.unavailable?.message,
            detail = if (a.provenance == AttachmentProvenance.Mentioned && target != null) folderOf(target) else null,
        )
    }
    // The gallery is built before the in-text filter, so a lightbox also swipes through images
    // already shown in the text.
    return rememberChatMedia(items, gallery)
}

/**
 * A message's attachment cards, aligned to the sender's side of the bubble. Shows nothing when
 * there are none.
 */
@Composable
fun AttachmentsCard(
    media: List<BubbleAttachment>,
    mine: Boolean,
    modifier: Modifier = Modifier
) {
    // Returning before the box keeps an empty full-width box out of the layout.
    if (media.isEmpty()) return
    BoxWithConstraints(
        modifier.fillMaxWidth(),
        contentAlignment = if (mine) Alignment.TopEnd else Alignment.TopStart
    ) {
        // The measured width lets the column size the cards to the space actually available.
        attachmentsCardWidth(mine, media, this)
    }
}

/**
 * The attachments of [content], resolved through [targetOf], as cards. Handles in [inText] are
 * left out; other people's messages get a small gap above the cards.
 */
@Composable
fun ResolvedAttachments(
    content: MessageContent,
    targetOf: (AttachmentHandle) -> FileTarget?,
    mine: Boolean = false,
    modifier: Modifier = Modifier,
    inText: Set<AttachmentHandle> = emptySet()
) {
    val media = rememberContentMedia(content, targetOf, inText)
    AttachmentsCard(media, mine, modifier.padding(top = if (mine) 0.dp else 8.dp))
}

/**
 * The pictures of a message for splicing into its text: the image handles the text already
 * shows, and the resolver that turns an image reference in the text into a picture.
 *
 * @param webAtOnce passed on to [InlineImages].
 */
@Composable
fun rememberMessagePictures(
    text: String,
    content: MessageContent?,
    targetOf: (AttachmentHandle) -> FileTarget?,
    webAtOnce: Boolean = true
): MessagePictures {
    // A missing `content` gives no pictures, and unavailable images are never spliced in.
    val pictures =
        content?.attachments.orEmpty().filter { it.kind == AttachmentKind.Image && it.unavailable == null }

    val targets = pictures.associate { it.handle to targetOf(it.handle) }
    // Every image opens among its message's own pictures — not the one tapped.
    val openPhoto = rememberOpenAmong(pictures.mapNotNull { targets[it.handle] })

    // The picture an image reference in the text points at, with its resolved file.
    fun find(url: String): Pair<AttachmentDescriptor, FileTarget>? {
        // A reference matches by attachment name or by resolved path, and the first match wins
        // when several pictures share a name.
        val picture = pictures.firstOrNull { it.name == url || targets[it.handle]?.path == url } ?: return null
        // A picture whose handle doesn't resolve can't be shown, so its reference in the text is
        // left unresolved.
        val target = targets[picture.handle] ?: return null
        return picture to target
    }

    // Only references that resolve count as in the text, so an image that can't be spliced in
    // still gets its own card.
    val inText = MarkdownImages.inPlace(text)
        .mapNotNull { src -> find(src)?.first?.handle }.toSet()

    // Keyed on the inputs that `find` and `openPhoto` read, so the resolver is rebuilt when the
    // message's pictures or their targets change.
    val inlineImage = remember(pictures, targets, openPhoto) {
        { src: String ->
            find(src)?.let { (picture, target) ->
                InlinePicture(name = picture.name, target = target, open = { openPhoto(target) })
            }
        }
    }
    val images = InlineImages(webAtOnce, inlineImage)
    return MessagePictures(images, inText)
}

/**
 * Превращает ссылки на вложения (и какие сейчас есть на диске) в медиа пузыря.
 */
@Composable
fun rememberRefMedia(items: List<AttachmentRef>): List<BubbleAttachment> {
    val ctx = LocalFileContext.current
    val chatItems = remember(items, ctx) {
        // The index keeps keys distinct when two refs share path, local path and name.
        items.mapIndexed { i, a ->
            val file = a.localPath?.let(::File)?.takeIf(File::exists)
            // A remote path wins over the local copy. The local file is used only if it exists
            // now, so the target is null when there is no path and no file on disk.
            val target = (a.path?.let { ctx.target(it, a.name, a.sizeBytes, a.mimeType) })
                ?: file?.let { FileTarget.local(it, a.name, mimeType = a.mimeType) }
            // Составной ключ: индекс, путь, локальный файл и имя.
            ChatMediaItem(
                "$i:${a.path}:${a.localPath}:${a.name}",
                a.name,
                if (isImageRef(a)) FileKind.Image else if (isVideoRef(a)) FileKind.Video else MediaRefs.kind(a.name),
                a.sizeBytes,
                target,
                file,
            )
        }
    }
    // The gallery keeps only images and videos that have a target, so its positions can differ
    // from those in chatItems.
    val gallery = chatItems
        .filter { it.kind == FileKind.Image || it.kind == FileKind.Video }
        .mapNotNull { it.target }
    return rememberChatMedia(chatItems, gallery)
}

/** Блок вложений сообщения — через общий конвейер. */
@Composable
fun MessageAttachments(items: List<AttachmentRef>, modifier: Modifier = Modifier) {
    // Every attachment here is drawn as mine.
    AttachmentsCard(rememberRefMedia(items), mine = true, modifier)
}

/**
 * Блок генерированных картинок: заголовок с их числом и сетка миниатюр с общим просмотром.
 */
@Composable
fun GeneratedImages(targets: List<FileTarget>, modifier: Modifier = Modifier) {
    // An empty list draws nothing, not even the header.
    if (targets.isEmpty()) return
    val open = rememberOpenAmong(targets)
    Column(modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
        AppText(
            "Созданные изображения · ${targets.size}",
            modifier = Modifier.padding(bottom = 6.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            generatedImageRow(targets, open, this)
        }
    }
}

// Содержимое миниатюры: состояния загрузки, готовой картинки и ошибки, плюс оверлей сохранения.
@Composable
private fun MediaThumbContent(
    surface: Modifier,
    target: FileTarget?,
    local: File?,
    inText: Modifier?,
    inBlock: Modifier?,
    size: Dp,
    saving: SaveStep?,
    state: MutableState<ThumbState>,
) {
    Box(modifier = surface, contentAlignment = Alignment.Center) {
        when (val s = state.value) {
            ThumbState.Loading -> CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            is ThumbState.Ready -> {
                // Null when both target and local are absent.
                val alt = target?.name ?: local?.name
                // With neither inText nor inBlock the image takes the fixed size; otherwise it
                // fills the surface box and follows the caller's sizing.
                Image(
                    bitmap = s.bmp,
                    contentDescription = alt,
                    modifier = if (inText == null && inBlock == null) Modifier.size(size) else Modifier.matchParentSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            is ThumbState.Failed -> Column(modifier = Modifier.padding(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // No description, since the label below already names the file.
                Icon(Icons.Outlined.BrokenImage, contentDescription = null, modifier = Modifier.size(22.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                // The "not found" prefix appears only when the reason is exactly this string; any
                // other failure shows just the name. The name falls back from target to local file
                // to empty.
                val label = if (s.why == "Файл не найден") "Файл не найден: ${target?.name ?: local?.name ?: ""}" else (target?.name ?: local?.name ?: "")
                AppText(text = label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
        // Оверлей сохранения вложения: круг прогресса и подпись шага поверх затемнённой миниатюры.
        if (saving != null) {
            // Drawn after the state branch so it covers loading, ready and failed alike. Merged
            // semantics give screen readers one description instead of the ring and caption
            // separately.
            Box(
                modifier = Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.45f))
                    .semantics(mergeDescendants = true) { contentDescription = "Сохранение вложения" },
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    SaveRing(saving, tint = Color.White, size = 28.dp)
                    AppText(saveWords(saving), style = MaterialTheme.typography.labelSmall, color = Color.White, modifier = Modifier.padding(top = 4.dp))
                }
            }
        }
    }
}

@Composable
private fun attachmentsCardWidth(mine: Boolean, media: List<BubbleAttachment>, scope: BoxWithConstraintsScope) {
    // The width is capped at 420.dp: a 600.dp container gives 420.dp, a 300.dp one stays 300.dp.
    MediaCard(mine = mine, media = media, maxWidth = minOf(scope.maxWidth, AttachmentsMax))
}

private fun onDisposeMediaFile(lease: MutableState<FileLease?>, scope: DisposableEffectScope): DisposableEffectResult =
    scope.onDispose {
        // A null lease does nothing on dispose.
        lease.value?.close()
    }

// Opens the tapped file in the gallery when it has siblings to page through, else on its own.
private fun openAmongTarget(
    whole: Boolean,
    chat: ((FileTarget) -> Pair<List<FileTarget>, Int>?)?,
    images: List<FileTarget>,
    gallery: ((List<FileTarget>, Int) -> Unit)?,
    open: (FileTarget) -> Unit,
    t: FileTarget,
) {
    // The chat-wide list is looked up only when whole is set, and when found it takes precedence
    // over the local image list.
    val wide = if (whole) chat?.invoke(t) else null
    val i = images.indexOf(t)
    when {
        gallery != null && wide != null -> gallery(wide.first, wide.second)
        // A local gallery needs more than one image and the tapped file in that list; indexOf
        // gives -1 otherwise, so the file opens alone.
        gallery != null && images.size > 1 && i >= 0 ->
            gallery(images, i)
        else -> open(t)
    }
}

private fun chatMediaOpen(openAmong: (FileTarget) -> Unit, group: List<ChatMediaItem>, i: Int) {
    // Throws if the item has no target, so callers must only pass items that have one.
    val target = group[i].target!!
    openAmong(target)
}

private fun chatMediaMenus(menus: FileMenus, group: List<ChatMediaItem>, i: Int) = run {
    val target = group[i].target!!
    menus.of(target)
}

@Composable
private fun chatMediaRow(group: List<ChatMediaItem>, alone: Boolean, i: Int, m: Modifier) {
    val g = group[i]
    // Keying on size and name as well makes the thumbnail restart when either changes, not only
    // the key.
    key(g.key, g.size, g.name) {
        MediaThumb(g.target, g.local, 0.dp, g.target, inBlock = m, ownHeight = alone, onClick = {})
    }
}

@Composable
private fun chatMediaRound(
    item: ChatMediaItem,
    target: FileTarget,
    sounds: Map<Any, PlayItem>,
    queue: () -> List<PlayItem>,
    unusedModifier: Modifier,
    at: TranscribeAt,
) {
    key(item.key) {
        RoundThumb(
            target = target,
            local = item.local,
            file = target,
            play = sounds[item.key],
            queue = queue,
            transcribeAt = at,
        )
    }
}

@Composable
private fun chatMediaVideo(target: FileTarget, probe: VideoProbe?, item: ChatMediaItem, m: Modifier) {
    PresentMedia(target = target, ready = probe?.cover != null)
    VideoCover(
        cover = probe?.cover,
        durationMs = probe?.durationMs,
        singleFooter = item.name,
        modifier = m,
        // The size label is shown only while the video has not been probed yet.
        label = if (probe == null) (item.size ?: target.sizeBytes)?.let(::formatBytes) else null,
    )
}

private fun messagePictureAt(
    pictures: List<AttachmentDescriptor>,
    targets: Map<AttachmentHandle, FileTarget>,
    openPhoto: (FileTarget) -> Unit,
    url: String,
): InlinePicture? {
    // No matching picture for the url gives null.
    val (d, t) = findMessagePicture(pictures, targets, url) ?: return null
    return InlinePicture(d.name, null, null) { mod ->
        MediaThumb(
            target = t,
            local = t.localPath?.let { File(it) },
            size = 0.dp,
            file = t,
            inText = mod,
            onClick = remember(openPhoto, t) { { openPhoto(t) } },
        )
    }
}

@Composable
private fun generatedImageRow(
    targets: List<FileTarget>,
    open: (FileTarget) -> Unit,
    scope: FlowRowScope,
) {
    targets.forEach { t ->
        val size = if (targets.size == 1) 200.dp else 104.dp
        MediaThumb(t, null, size, onClick = remember(open, t) { { open(t) } })
    }
}

private fun rememberedVideoProbe(probeState: MutableState<VideoProbe>): VideoProbe = probeState.value

private fun setRememberedVideoProbe(probeState: MutableState<VideoProbe>, probe: VideoProbe) {
    probeState.value = probe
}

internal fun rememberedMediaLease(leaseState: MutableState<MediaLease?>): MediaLease? = leaseState.value

internal fun setRememberedMediaLease(leaseState: MutableState<MediaLease?>, lease: MediaLease?) {
    leaseState.value = lease
}

private fun roundThumbProbe(probeState: MutableState<VideoProbe>): VideoProbe = probeState.value

private fun setRoundThumbProbe(probeState: MutableState<VideoProbe>, probe: VideoProbe) {
    probeState.value = probe
}

private fun isVisualKind(kind: AttachmentKind): Boolean =
    kind == AttachmentKind.Image || kind == AttachmentKind.Video

// Resolves a markdown image URL to one of the message's pictures: a unique name match first,
// then a name match whose target path ends with the URL's path, then any name match.
private fun findMessagePicture(
    pictures: List<AttachmentDescriptor>,
    targets: Map<AttachmentHandle, FileTarget>,
    url: String,
): Pair<AttachmentDescriptor, FileTarget>? {
    if (MarkdownImages.isWeb(url)) return null
    // Wrapping the URL as markdown image syntax lets the shared parser pull out the path; the raw
    // URL is used when it finds none.
    val path = MediaRefs.extract("![]($url)").firstOrNull() ?: url
    val name = RemotePath.name(path)
    // Only pictures that have a target qualify, so the non-null assertions below cannot throw.
    val named = pictures.filter { it.name.equals(name, ignoreCase = true) && targets[it.handle] != null }
    // Strips a leading "~" then "." and unifies separators, so "~/docs/a.png" becomes
    // "/docs/a.png", which matches a target at "/home/u/docs/a.png".
    val tail = path.removePrefix("~").removePrefix(".").replace('\\', '/')
    val descriptor = named.singleOrNull()
        ?: named.firstOrNull { targets[it.handle]!!.path.replace('\\', '/').endsWith(tail) }
        ?: named.firstOrNull()
        ?: return null
    return descriptor to targets[descriptor.handle]!!
}

private fun isImageRef(attachment: AttachmentRef): Boolean =
    attachment.mimeType?.startsWith("image/") == true ||
        MediaRefs.kind(attachment.name) == FileKind.Image

private fun isVideoRef(attachment: AttachmentRef): Boolean =
    !isImageRef(attachment) && MediaRefs.isVideo(attachment.name, attachment.mimeType)

// Mounts the target's media while it is ready and releases it when the effect leaves.
private fun DisposableEffectScope.mountPresentedMedia(
    ready: Boolean,
    target: FileTarget?,
    owner: PresentedMedia?,
    validNowState: State<() -> Boolean>,
): DisposableEffectResult {
    val mounted: AutoCloseable? = if (ready) {
        // The callback reads the state on every check, so it sees the latest validity lambda
        // without remounting.
        target?.media?.handle?.let { handle -> owner?.mount(handle) { validNowState.value.invoke() } }
    } else {
        null
    }
    return onDispose { mounted?.close() }
}

private fun DisposableEffectScope.releaseMediaThumbLease(leaseState: MutableState<MediaLease?>): DisposableEffectResult =
    onDispose {
        // Clearing after closing leaves no closed lease in the state for a later read.
        leaseState.value?.close()
        leaseState.value = null
    }
