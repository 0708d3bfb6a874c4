package com.zenmerex.app.ui.files

import androidx.compose.runtime.Composable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.zenmerex.app.core.model.FileKind
import com.zenmerex.app.ui.OnScreen
import com.zenmerex.app.ui.ScreenName
import java.io.File
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.contracts.MediaLease
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.TextButton
import java.util.concurrent.CancellationException
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.player.MediaFocus
import com.zenmerex.app.ui.video.VideoHost
import com.zenmerex.app.ui.video.VideoPlayerView
import com.zenmerex.app.ui.video.toggle
import kotlin.math.roundToInt
import kotlin.math.abs
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import com.zenmerex.app.ui.GifPictures
import com.zenmerex.app.ui.rememberGifFrame
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Constraints
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.InsertDriveFile
import androidx.compose.material3.Icon
import androidx.compose.runtime.MutableState
import com.zenmerex.app.ui.chat.formatBytes
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.IntSize
import com.zenmerex.app.core.net.ErrorText
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.zenmerex.app.ui.DropdownMenuItem
import com.zenmerex.app.ui.zoomedAbout
import androidx.compose.foundation.focusable
import androidx.compose.material.icons.automirrored.outlined.Forward
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.RotateRight
import androidx.compose.material.icons.outlined.Share
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.input.key.onPreviewKeyEvent
import com.zenmerex.app.platform.BackHandler
import com.zenmerex.app.platform.edgeSwipeBack
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable
import com.zenmerex.app.ui.chat.ChatMarkdown
import com.zenmerex.app.ui.chat.chatMarkdownColors
import com.zenmerex.app.ui.FilledTonalButton
import com.zenmerex.app.ui.theme.monoStyle
import com.zenmerex.app.ui.video.VideoEngine

// Size limit for text in the viewer (512 KB).
private const val TEXT_LIMIT = 512 * 1024

/**
 * Single-file overload: shows the target as a one-item list starting at index 0.
 */
@Composable
fun FileViewer(target: FileTarget, onClose: () -> Unit) {
    FileViewer(listOf(target), 0, onClose = onClose)
}

/**
 * Общий просмотрщик файлов: пролистывание между [targets] начиная со страницы [start], действия над текущим файлом
 * через [rememberFileActions] и шапка поверх содержимого.
 *
 * @param onClose закрывает просмотрщик.
 * @param more своя лента действий: получает номер текущей страницы, закрытие просмотра и показ уведомления;
 *  при `null` показывается встроенная лента.
 */
@Composable
fun FileViewer(targets: List<FileTarget>, start: Int, videoKeys: Map<FileTarget, String>? = emptyMap(), load: (suspend (FileTarget, Boolean) -> File)? = null, more: (@Composable (start: Int, close: () -> Unit, onNotice: (String) -> Unit) -> Unit)? = null, onClose: () -> Unit) {
  val files = LocalRemoteFiles.current
  val scope = rememberCoroutineScope()
  // Clamps start into the page range. coerceAtLeast(0) keeps the upper bound from going below 0
  // when targets is empty. Example: start 7 with 3 targets opens page 2.
  val pager = rememberPagerState(start.coerceIn(0, (targets.size - 1).coerceAtLeast(0)), pageCount = { targets.size })
  // Кэшированные копии страниц; освобождаются при смене набора.
  val pages = remember(targets) { targets.map { ViewerPage(files?.cached(it)) } }
  DisposableEffect(pages) { pagesDisposable(pages) }
  val page = targets[pager.currentPage]
  val view = pages[pager.currentPage]
  ScreenName("Просмотр файла «${page.name}»", OnScreen.Depth.Over)
  val notice = remember { mutableStateOf("") }
  val zoomed = remember { mutableStateOf(false) }
  // Images and video are drawn on the dark frame.
  val opaque = page.kind == FileKind.Image || page.kind == FileKind.Video
  val copies = LocalSavedCopies.current
  val actions = rememberFileActions(page, onCancel = {}, onKept = { target, kept -> keptHandle(copies, target, kept) }, onNotice = { notice.value = it })
  val revealer = rememberRevealer()
  // Пересылка доступна только для файлов с медиа: закрывает просмотр и передаёт файл пересылке.
  val forwarder = LocalForwardFile.current
  val forward = if (forwarder != null && page.media != null) {
    // Remembered on page, onClose and forwarder, so the lambda is rebuilt when any of them
    // changes. The viewer closes before the file is passed to forwarder.
    remember(page, onClose, forwarder) { { onClose(); forwarder(page) } }
  } else null
  val focus = remember { FocusRequester() }
  // Пролистывание новой страницей сбрасывает zoom прежней страницы; уведомление гаснет.
  LaunchedEffect(pager.currentPage) {
    zoomed.value = false
    notice.value = ""
  }
  ViewerHost(onClose) {
    FileViewerContent(targets, pager, pages, load, videoKeys, files, forward, actions, copies, revealer, onClose, page, view, opaque, focus, scope, notice, zoomed) { t, dismiss ->
      viewerContent(more, pager, view, actions, revealer, t, notice, dismiss)
    }
  }
}

/**
 * The content of one pager page. Loads the file while the page is active or next to the active
 * one, and shows an error with retry, a loading indicator, or the viewer that fits the file kind.
 */
@Composable
private fun ViewerContent(
    target: FileTarget,
    page: ViewerPage,
    files: RemoteFiles?,
    load: (suspend (FileTarget, Boolean) -> File)?,
    active: Boolean,
    near: Boolean = false,
    onZoom: (Boolean) -> Unit,
    onOpen: (File) -> Unit,
    onSave: () -> Unit,
    onForward: (() -> Unit)? = null,
    videoKey: String = "",
    onClose: () -> Unit = {},
    turn: Int = 0,
    onOutside: (() -> Unit)? = null,
) {
    // Images and videos sit on a dark background, so text and buttons over them use white.
    val dark = target.kind == FileKind.Image || target.kind == FileKind.Video
    // Repository changes can invalidate the lease this page holds.
    val mediaVersion = target.media?.repository?.changes?.collectAsState()?.value
    LaunchedEffect(mediaVersion) {
        if (page.lease?.valid == false) {
            // Release the stale lease and load the page again.
            page.lease?.close()
            page.lease = null
            page.file = null
            page.reload++
        }
    }
    // A failed page is retried when it becomes active, unless the file is missing.
    LaunchedEffect(active) {
        // Raising attempt restarts the load effect with a forced fresh load.
        if (active && page.error != null && !page.missing) page.attempt++
    }

    // Keying on active || near rather than on each flag means moving between the active and
    // neighbouring state does not restart a load in progress.
    LaunchedEffect(target, page.attempt, active || near, page.reload) {
        // An invalid lease is released even when the page is far away, so it is not held until the
        // page comes back.
        if (page.lease?.valid == false) {
            page.lease?.close()
            page.lease = null
            page.file = null
        }
        if (!active && !near) return@LaunchedEffect
        // A new attempt forces a fresh load even if a file is already in hand.
        val forced = page.attempt > page.invalidatedAttempt
        if (page.file != null && !forced) return@LaunchedEffect
        if (forced) page.invalidatedAttempt = page.attempt
        // Clearing the error first lets the loading indicator show during the new load.
        page.error = null
        page.missing = false
        try {
            // The field is cleared before the old lease is closed, so a failing close or load
            // never leaves a closed lease on the page.
            page.lease.also { page.lease = null }?.close()
            page.lease = load?.let { loader ->
                val file = loader(target, forced)
                // A file loaded by the caller has nothing to release.
                object : MediaLease {
                    override val file: File = file
                    override val valid: Boolean = true
                    override fun close() {}
                }
            } ?: acquireMedia(
                target,
                files,
                refresh = forced,
                onProgress = { page.progress = it },
            )
            // Both branches above produce a lease, so it is non-null here.
            page.file = page.lease!!.file
            // The lease may have been invalidated while it was being acquired.
            if (!page.lease!!.valid) {
                // Bumping reload restarts this effect, which then releases the invalid lease and
                // loads again.
                page.reload++
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            page.error = FileErrors.text(e, target)
            page.missing = FileErrors.isMissing(e)
        }
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        val f = page.file
        // The error is checked first, so a failed reload shows the error instead of the file from
        // the previous lease.
        when {
            page.error != null -> {
                Column(
                    Modifier.padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    AppText(
                        page.error!!,
                        color = if (dark) Color.White else MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    val revealer = rememberRevealer()
                    val colors = ButtonDefaults.textButtonColors(
                        contentColor = if (dark) Color.White
                        else MaterialTheme.colorScheme.primary,
                    )
                    // The button appears only when a revealer exists and can name a folder for
                    // this target.
                    if (revealer != null && revealer.folderFor(target) != null) {
                        TextButton(
                            onClick = { revealer.revealFolder(target) },
                            colors = colors,
                        ) { AppText("Показать в папке") }
                    }
                    TextButton(
                        onClick = { page.attempt++ },
                        colors = colors,
                    ) { AppText("Повторить") }
                }
            }

            f == null -> {
                Column(
                    Modifier.padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Zero progress means none has been reported yet, so an indeterminate spinner
                    // is shown instead.
                    if (page.progress > 0f) {
                        LinearProgressIndicator({ page.progress }, Modifier.width(200.dp))
                    } else {
                        CircularProgressIndicator()
                    }
                    Spacer(Modifier.size(8.dp))
                    AppText(
                        "\u0417\u0430\u0433\u0440\u0443\u0436\u0430\u0435\u043c \u0444\u0430\u0439\u043b\u2026",
                        style = MaterialTheme.typography.bodySmall,
                        color = if (dark) Color.White.copy(alpha = 0.8f)
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }

            else -> when (target.kind) {
                FileKind.Image -> ZoomableImage(f, onZoom, turn, onOutside)
                FileKind.Video -> VideoPage(
                    target,
                    videoKey,
                    page,
                    f,
                    active,
                    onClose,
                    onOutside,
                )

                FileKind.Pdf -> PdfPages(f) { onOpen(f) }
                FileKind.Markdown -> TextContent(f, markdown = true)
                FileKind.Text -> TextContent(f, markdown = false)
                FileKind.Other -> OtherFile(f, target, { onOpen(f) }, onSave, onForward)
            }
        }
    }
}

// ── Viewers ───────────────────────────────────────────────────────────────────────

private const val ZOOM_BUCKET = 100
/**
 * Snaps to whole steps of 1.0 with a floor of 1.0: 1.37 becomes 1.0, 2.6 becomes 3.0, and 0.2
 * becomes 1.0 instead of 0.
 */
private fun snapZoom(raw: Float): Float =
    (raw * 100f / ZOOM_BUCKET).roundToInt().coerceAtLeast(1) * ZOOM_BUCKET / 100f

/** Plays a video file in the pager through the engine handed out by [VideoHost]. */
@Composable
private fun VideoPage(
    target: FileTarget,
    key: String,
    page: ViewerPage,
    f: File,
    active: Boolean,
    onClose: () -> Unit,
    onOutside: (() -> Unit)? = null,
) {
    // Keyed on the path too, so switching to another file fetches the engine for that file.
    val held = remember(key, f.path) { VideoHost.engineFor(key, f) }
    val engine = held.first
    // Handoff state lives out here, keyed on the held engine, so it outlives any single effect run.
    var handed by remember(held) { mutableStateOf(false) }
    // Keyed on held, so focus is dropped when the file or key changes or the page leaves
    // composition.
    DisposableEffect(held) {
        onDispose {
            if (handed) {
                MediaFocus.release(engine)
                handed = false
            }
        }
    }

    // Reruns on every change of active. A page that is not active is paused and does not register
    // its toggle.
    LaunchedEffect(engine, active) {
        if (active) {
            page.setToggle {
                // Pressing play on this page takes media focus; losing it pauses the engine.
                if (!engine.state.value.playing) {
                    MediaFocus.take(engine) { engine.pause() }
                }
                engine.toggle()
            }
        } else engine.pause()
    }
    VideoPlayerView(
        engine,
        Modifier.fillMaxSize(),
        active,
        {
            // Clearing handed here stops onDispose from releasing the same engine a second time.
            if (handed) {
                MediaFocus.release(engine)
                handed = false
            }
            onClose()
        },
        onOutside,
    )
}

// Shows a picture file with zoom and pan: decodes the image and animated frames,
// keeps the zoom and offset state, and handles taps, drags and the outside-click callback.
@Composable
private fun ZoomableImage(
    f: File,
    onZoom: (Boolean) -> Unit = { },
    turn: Int = 0,
    onOutside: (() -> Unit)? = null
) {
    // 2048 dp converted to pixels and capped at 4096: density 1.5 gives 3072 px, density 3 gives
    // 6144, which is capped to 4096.
    val screenPx = with(LocalDensity.current) { 2048.dp.roundToPx() }
    val maxSide = screenPx.coerceAtMost(MAX_DOWNSAMPLED_SIDE)
    var bmp by remember(f) { mutableStateOf<ImageBitmap?>(null) }
    var gif by remember(f) { mutableStateOf<GifPictures?>(null) }
    LaunchedEffect(f) {
        bmp = withContext(Dispatchers.IO) { decodeImage(f, maxSide) }
        gif = withContext(Dispatchers.IO) { GifLoader(f).load() }
    }

    val scaleState = remember { mutableFloatStateOf(1f) }
    var scale by scaleState
    val offState = remember { mutableStateOf(Offset.Zero) }
    var off by offState
    val scope = rememberCoroutineScope()
    val tapZoom = remember { mutableStateOf<Job?>(null) }
    var sharp by remember(f) { mutableStateOf<ImageBitmap?>(null) }
    // Keying the effect below on this flag reruns it only when zoom crosses 1×, not on every scale
    // change.
    val zoomed = scale > 1f
    LaunchedEffect(f, zoomed, bmp) {
        // Decode the sharp full-res bitmap only when the capped one can look soft —
        // the zoomed decode limit is above the normal cap, the image itself is big enough to
        // be capped, and zoom is already engaged so it streams in after zoom begins.
        val base = bmp
        if (zoomed && sharp == null && gif == null &&
            zoomedImageMaxSide > maxSide && base != null &&
            maxOf(base.width, base.height) >= maxSide
        ) {
            val hi = withContext(Dispatchers.IO) { decodeImage(f, zoomedImageMaxSide) }
            // The sharp decode is kept only if it is wider than the capped bitmap; otherwise sharp
            // stays null and the decode is tried again on a later zoom change.
            sharp = hi.takeIf { it != null && it.width > base.width }
        }
    }
    val gifFrame = rememberGifFrame(gif)
    // An animated frame wins over the sharp bitmap, which wins over the capped one; until one
    // exists, only the spinner is composed and nothing below runs.
    val shown = gifFrame ?: sharp ?: bmp ?: run {
        CircularProgressIndicator(); return
    }

    // Reset zoom whenever the image rotation changes and report it as unzoomed.
    LaunchedEffect(turn) {
        scale = 1f
        off = Offset.Zero
        onZoom(false)
    }

    // The tap handler restarts only on turn or size changes, so this lets it see the latest
    // onOutside.
    val onOutsideClick = rememberUpdatedState(onOutside)
    val bars = LocalViewerBars.current
    Image(
        bitmap = shown,
        contentDescription = null,
        contentScale = ContentScale.Fit,
        modifier = Modifier
            .fillMaxSize()
            // Double-tap toggles 1×/2.5×; a single tap outside the picture calls onOutside,
            // otherwise it toggles the viewer bars.
            .pointerInput(turn, shown.width, shown.height) {
                detectTapGestures(
                    onDoubleTap = { at ->
                        val target = if (scale > 1f) 1f else 2.5f
                        tapZoom.value?.cancel()
                        tapZoom.value = scope.launch {
                            this@pointerInput.animateZoomTo(target, scaleState, at, onZoom, offState, turn, shown)
                        }
                    },
                    onTap = { at ->
                        // Bounds of the fitted, scaled and panned picture on screen.
                        val p = zoomFitted(turn, shown, size)
                        val (dw, dh) = p.width * scale to p.height * scale
                        val left = (size.width - dw) / 2f + off.x
                        val top = (size.height - dh) / 2f + off.y
                        val inside = at.x >= left && at.x <= left + dw && at.y >= top && at.y <= top + dh
                        val close = onOutsideClick.value
                        if (close != null && !inside) close() else bars?.toggle()
                    }
                )
            }
            // Raw pointer events for tap-driven zoom.
            .pointerInput(turn, shown.width, shown.height) {
                awaitPointerEventScope { handleWheelZoom(tapZoom, scaleState, onZoom, offState, turn, shown) }
            }
            // Pinch and pan, handled once per gesture.
            .pointerInput(turn, shown.width, shown.height) {
                awaitEachGesture { handlePinchZoom(tapZoom, scaleState, onZoom, offState, turn, shown) }
            }
            .graphicsLayer {
                // Reading scale and offset inside the layer block means changing them redraws the
                // layer without recomposing.
                val s = scale
                scaleX = s
                scaleY = s
                translationX = off.x
                translationY = off.y
                // Rotate the content by the current turn.
                rotationZ = turn % 360f
            }
            .then(if (turn % 180 != 0) Modifier.turnedFit(shown.width, shown.height) else Modifier)
    )
}

private const val MAX_DOWNSAMPLED_SIDE = 4096

/**
 * Lays the content out turned by 90 degrees: it is measured within the swapped constraints
 * and placed rotated so that it fills the swapped size.
 */
private fun Modifier.turnedFit(w: Int, h: Int): Modifier =
    this.then(
        Modifier.layout { m, c ->
            val p = m.measure(
                Constraints(
                    minWidth = c.minHeight,
                    maxWidth = c.maxHeight,
                    minHeight = c.minWidth,
                    maxHeight = c.maxWidth,
                ),
            )
            layout(p.height, p.width) {
                // The layer turns about its centre, so this offset lines the centres up. For
                // content measured at 300×100, the layout is 100×300 and the placement is (-100,
                // 100), which puts both centres at (50, 150).
                p.placeWithLayer((p.height - p.width) / 2, (p.width - p.height) / 2) {
                    rotationZ = 90f
                }
            }
        },
    )

@Composable
private fun TextContent(f: File, markdown: Boolean) {
    // Keyed on the file, so opening another file resets to the loading state.
    var text by remember(f) { mutableStateOf<String?>(null) }
    var truncated by remember(f) { mutableStateOf(false) }
    LaunchedEffect(f) {
        withContext(Dispatchers.IO) {
            val bytes = try {
                f.inputStream().buffered().use { it.readNBytesCompat(512 * 1024) }
            } catch (e: java.io.IOException) {
                text = "Не удалось прочитать файл: ${ErrorText.of(e)}"
                return@withContext
            }
            // This compares against the file length when it is checked, so a file of exactly 512
            // KB is not flagged as truncated.
            truncated = f.length() > bytes.size.toLong()
            // A cut at 512 KB can split a multi-byte character, which then decodes as a
            // replacement character.
            text = String(bytes, Charsets.UTF_8)
        }
    }
    val t = text
    if (t == null) {
        CircularProgressIndicator()
        return
    }
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
    ) {
        if (truncated) {
            AppText(
                "Показаны первые 512 КБ — целиком файл можно сохранить или открыть в другом приложении",
                modifier = Modifier.padding(bottom = 8.dp),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        SelectionContainer {
            if (markdown)
                ChatMarkdown(t, chatMarkdownColors(), modifier = Modifier.fillMaxWidth())
            else
                AppText(
                    t,
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.bodyMedium,
                )
        }
    }
}

internal fun java.io.InputStream.readNBytesCompat(n: Int): ByteArray {
    val out = java.io.ByteArrayOutputStream()
    val buf = ByteArray(8192)
    var left = n
    while (left > 0) {
        // Never asks for more than what is left, so the result holds at most n bytes.
        val r = read(buf, 0, minOf(buf.size, left))
        // A negative count means end of stream, so shorter files return fewer bytes.
        if (r < 0) break
        out.write(buf, 0, r)
        left -= r
    }
    return out.toByteArray()
}

/** Fallback view for files that have no inline preview: icon, name, size and type, plus file actions. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun OtherFile(f: File, t: FileTarget, onOpen: () -> Unit, onSave: () -> Unit, onForward: (() -> Unit)? = null) {
    Column(Modifier.padding(32.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(Icons.AutoMirrored.Outlined.InsertDriveFile, null, Modifier.size(64.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.size(12.dp))
        AppText(t.name, style = MaterialTheme.typography.titleMedium)
        // The size is read from the file on disk, while the name and type come from the target.
        // File.length() returns 0 for a missing file, so a vanished file shows a zero size rather
        // than failing.
        AppText(formatBytes(f.length()) + " · " + t.mime, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.size(16.dp))
        AppText("Предпросмотр для этого типа файлов недоступен", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.size(12.dp))
        // Buttons wrap onto further centred rows when the width runs out.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            otherFileButtons(onOpen, onSave, onForward)
        }
    }
}

/** The file to act on for [page], or null once its lease is invalid — surfaced as a
 *  not-available notice instead of touching a stale file. */
private fun liveFile(page: ViewerPage, notice: MutableState<String>): File? = if (page.lease?.valid == false) {
    // Only an explicit false blocks. A page with no lease falls through to page.file. The notice
    // is written here so callers only need to handle null.
    notice.value = "Сообщение или файл больше недоступны"
    null
} else page.file

// Viewer helpers: the save and open-elsewhere actions, the pager step, and the state accessors
// for the video page and the zoomable image.

/**
 * Saves the page's file. If the [SavedCopyRegistry] already holds a copy, reports where it is
 * instead of saving again; if nothing was kept, falls back to save-as.
 */
internal fun save(
    target: FileTarget,
    scope: CoroutineScope,
    page: ViewerPage,
    notice: MutableState<String>,
    copies: SavedCopyRegistry?,
    actions: FileActions,
) {
    // When the page has no live file, nothing is launched.
    val file = liveFile(page, notice) ?: return
    scope.launch {
        // Everything that can throw runs inside `runCatching`, so a failure surfaces as the
        // `onFailure` "не сохранилось" notice instead of an uncaught coroutine error.
        runCatching {
            // With no registry, every save goes straight to keep.
            val existing = copies?.copyOf(target)
            // A registry entry whose copy no longer exists falls through to a fresh save, and the
            // new handle replaces it.
            when {
                // Already saved and the copy is still there → confirm the place.
                existing != null && withContext(Dispatchers.IO) { actions.savedExists(existing) } ->
                    "Уже сохранено: ${savedPlace(existing, target)}"
                // Otherwise save fresh and remember the new handle; null when nothing was kept.
                else -> actions.keep(file)?.let { kept ->
                    kept.handle?.let { copies?.kept(target, it) }
                    "Сохранено: ${kept.where}"
                }
            }
        }.onSuccess { message ->
            if (message == null) actions.saveAs(file) else { notice.value = message }
        }.onFailure { e ->
            notice.value = "Не сохранилось: ${ErrorText.of(e)}"
        }
    }
}

internal fun openElsewhere(actions: FileActions, page: ViewerPage, notice: MutableState<String>, f: File) {
    // Used only as a gate; the passed f is what gets opened, not the returned file.
    liveFile(page, notice) ?: return
    if (!actions.open(f)) notice.value = "Нет приложения для этого файла"
}

/** Step the pager, clamped to the set. */
internal fun PagerState.go(targets: List<FileTarget>, scope: CoroutineScope, delta: Int) {
    val to = currentPage + delta
    // A target outside the set does nothing, so stepping past either end never wraps.
    if (to in targets.indices) scope.launch { animateScrollToPage(to) }
}

internal fun videoHanded(handed: MutableState<Boolean>): Boolean = handed.value
internal fun setVideoHanded(handed: MutableState<Boolean>, value: Boolean) { handed.value = value }

/** The loaded bitmap, or null. */
internal fun zoomBitmap(bmp: MutableState<ImageBitmap?>): ImageBitmap? = bmp.value
internal fun setZoomBitmap(bmp: MutableState<ImageBitmap?>, value: ImageBitmap?) { bmp.value = value }

/** The GIF frames, or null. */
internal fun zoomGif(gif: MutableState<GifPictures?>): GifPictures? = gif.value
internal fun setZoomGif(gif: MutableState<GifPictures?>, value: GifPictures?) { gif.value = value }
internal fun zoomScale(scale: MutableFloatState): Float = scale.floatValue
internal fun setZoomScale(scale: MutableFloatState, value: Float) { scale.floatValue = value }
internal fun zoomOffset(offset: MutableState<Offset>): Offset = offset.value
internal fun setZoomOffset(offset: MutableState<Offset>, value: Offset) { offset.value = value }

/** The running tap-zoom job, if any. */
internal fun zoomTapJob(tapZoom: MutableState<Job?>): Job? = tapZoom.value
internal fun setZoomTapJob(tapZoom: MutableState<Job?>, value: Job?) { tapZoom.value = value }

/** The sharper bitmap, or null. */
internal fun zoomSharp(sharp: MutableState<ImageBitmap?>): ImageBitmap? = sharp.value
internal fun setZoomSharp(sharp: MutableState<ImageBitmap?>, value: ImageBitmap?) { sharp.value = value }

/**
 * Reads the latest callback each time, so a callback swapped after composition is the one
 * returned.
 */
internal fun zoomOutside(outside: State<() -> Unit>): () -> Unit = outside.value

/** Size of [b], turned by [turn] degrees, fitted inside [page] keeping its aspect ratio. */
internal fun zoomFitted(turn: Int, b: ImageBitmap, page: IntSize): Size {
    // Ninety and 270 (also -90, since -90 % 180 is -90) swap width and height, so a bitmap turned
    // sideways is fitted with its turned shape.
    val turned = turn % 180 != 0
    val iw = (if (turned) b.height else b.width).toFloat()
    val ih = (if (turned) b.width else b.height).toFloat()
    // The smaller ratio keeps both sides inside the page. For a 2000×1000 bitmap on a 1080×1920
    // page, k = min(0.54, 1.92) = 0.54, giving 1080×540.
    val k = minOf(page.width / iw, page.height / ih)
    return Size(iw * k, ih * k)
}

/** Масштабирует вокруг точки и не даёт сдвигу вывести кадр за края страницы. */
internal fun zoomTo(
    onZoom: (Boolean) -> Unit,
    offset: MutableState<Offset>,
    scale: MutableFloatState,
    turn: Int,
    bitmap: ImageBitmap,
    page: IntSize,
    next: Float, from: Offset, to: Offset = from,
) {
    // The zoom is limited to 1x–6x, so pinching never shrinks the picture below its fitted size.
    val s = next.coerceIn(1f, 6f)
    val center = Offset(
        page.width / 2f, page.height / 2f,
    )
    // Gesture points are made relative to the page center. The ratio uses the old scale, so the
    // scale must be stored only after this call.
    val target = zoomedAbout(
        offset.value, from - center, to - center, s / scale.floatValue,
    )
    // Насколько увеличенный кадр выходит за страницу по каждой оси.
    val fitted = zoomFitted(turn, bitmap, page)
    // This is half the overflow on each axis. For a fitted width of 400, s = 2 and a page width of
    // 600, that gives (800 - 600) / 2 = 100, so x stays within ±100. An axis that fits gets 0 and
    // stays centered.
    val swipe = (
        (maxOf(0f, (fitted.width * s - page.width) / 2))
            to
            (maxOf(0f, (fitted.height * s - page.height) / 2))
        )
    offset.value = Offset(
        target.x.coerceIn(-swipe.first, swipe.first),
        target.y.coerceIn(-swipe.second, swipe.second),
    )
    // The scale is set after the offset so that both describe the same frame.
    scale.floatValue = s
    // This reports true only while zoomed past 1x.
    onZoom(s > 1f)
}

private fun storeNotice(notice: MutableState<String>, it: String) {
    notice.value = it
}

/** Отпускает аренды страниц, когда просмотрщик уходит. */
private fun DisposableEffectScope.pagesDisposable(pages: List<ViewerPage>): DisposableEffectResult =
    onDispose { pages.forEach { it.lease?.close() } }

private fun keptHandle(copies: SavedCopyRegistry?, at: FileTarget, k: FileActions.Kept) {
    // Nothing is recorded when there is no registry or the kept copy has no handle.
    k.handle?.let { copies?.kept(at, it) }
}

/** Копирует картинку в буфер обмена и сообщает, как это получилось. */
private fun copyImageAction(chrome: ViewerChrome, page: ViewerPage, notice: MutableState<String>) {
    liveFile(page, notice)?.let { f ->
        storeNotice(
            notice,
            if (chrome.copyImage(f)) "Скопировано"
            else "Скопирован файл: эту картинку можно вставить как файл",
        )
    }
}

/** Overflow menu items of the viewer frame. */
@Composable
private fun ColumnScope.viewerContent(
    more: (@Composable (Int, () -> Unit, (String) -> Unit) -> Unit)?,
    pager: PagerState,
    page: ViewerPage,
    actions: FileActions,
    revealer: Revealer?,
    target: FileTarget,
    notice: MutableState<String>,
    close: () -> Unit,
) {
    // Caller items come first and get the current page index, the close callback and a notice
    // sink.
    more?.invoke(pager.currentPage, close) { storeNotice(notice, it) }
    DropdownMenuItem(
        text = { Text("Открыть в другом приложении") },
        onClick = {
            close()
            page.file?.let { openElsewhere(actions, page, notice, it) }
        },
        leadingIcon = { Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = null) },
        enabled = page.file != null,
    )
    DropdownMenuItem(
        text = { Text("Сохранить как…") },
        onClick = {
            close()
            liveFile(page, notice)?.let(actions::saveAs)
        },
        leadingIcon = { Icon(Icons.Filled.Save, contentDescription = null) },
        enabled = page.file != null,
    )
    // Если цель сама не указывает на файл, берём путь открытого файла,
    // пока его аренда не истекла.
    val revealTarget =
        if (revealer?.fileFor(target) != null) target
        else {
            // A page with no lease counts as valid. Only an expired lease drops the path.
            page.file
                ?.takeIf { page.lease?.valid != false }
                ?.let { target.copy(path = it.path) }
        }
            ?: target
    // The item is shown only when the chosen target resolves to a file.
    if (revealer != null && revealer.fileFor(revealTarget) != null) {
        DropdownMenuItem(
            text = { Text("Показать в проводнике") },
            onClick = {
                close()
                // Если файла больше нет, говорим об этом прямо.
                if (liveFile(page, notice) != null && !revealer.reveal(revealTarget)) {
                    storeNotice(
                        notice,
                        if (revealer.fileFor(revealTarget) == null) "Файла уже нет на этом компьютере"
                        else "Не удалось открыть проводник",
                    )
                }
            },
            leadingIcon = { Icon(Icons.Filled.FolderOpen, contentDescription = null) },
        )
    }
    DropdownMenuItem(
        text = { Text("Загрузить заново") },
        onClick = {
            close()
            // Сбросить файл и начать новую попытку загрузки.
            page.file = null
            page.attempt++
        },
        leadingIcon = { Icon(Icons.Filled.Refresh, contentDescription = null) },
    )
}

// The page for one viewed file: builds its title, subtitle, action list and frame.
@Composable
private fun FileViewerContent(
    targets: List<FileTarget>,
    pager: PagerState,
    pages: List<ViewerPage>,
    load: (suspend (FileTarget, Boolean) -> File)?,
    videoKeys: Map<FileTarget, String>?,
    files: RemoteFiles?,
    forward: (() -> Unit)?,
    actions: FileActions,
    copies: SavedCopyRegistry?,
    revealer: Revealer?,
    onClose: () -> Unit,
    target: FileTarget,
    page: ViewerPage,
    dark: Boolean,
    focus: FocusRequester,
    scope: CoroutineScope,
    notice: MutableState<String>,
    zoomed: MutableState<Boolean>,
    more: @Composable ColumnScope.(FileTarget, () -> Unit) -> Unit,
) {
    val chrome = LocalViewerChrome.current
    // Rotation per page; reset when the set of files changes.
    val turns = remember(targets) { mutableStateMapOf<Int, Int>() }
    // Take keyboard focus once the viewer opens.
    LaunchedEffect(Unit) { focus.requestFocus() }
    BackHandler(onBack = onClose)
    val media = target.kind == FileKind.Image || target.kind == FileKind.Video
    val localFile = page.file
    // The length of the local copy wins over the size the target reports; the size is null only
    // when neither is known.
    val size = localFile?.length() ?: target.sizeBytes
    // A file attached here but not yet sent says so.
    val notSent = target.note
        ?: if (target.localPath != null) "на компьютере, ещё не отправлено" else null
    val notSentNote = notSent
    // The counter is one-based, so page 0 of 3 reads "1 из 3"; a single file shows no counter.
    val index = if (targets.size > 1) "${pager.currentPage + 1} из ${targets.size}" else null
    val title = when (target.kind) {
        // A null index is dropped, leaving just "Фото".
        FileKind.Image -> listOfNotNull("Фото", index).joinToString(" ")
        FileKind.Video -> listOfNotNull("Видео", index).joinToString(" ")
        else -> target.name
    }
    // A picture or clip names its sender when known.
    val subtitle = when {
        // For a picture or clip a known sender replaces the whole line; name, size and note appear
        // only when the sender is null.
        media -> target.from ?: listOfNotNull(
            target.name, size?.let { formatBytes(it) }, notSentNote,
        ).joinToString(" · ")
        else -> listOfNotNull(index, target.from ?: notSentNote, size?.let { formatBytes(it) }).joinToString(" · ")
    }
    // An empty subtitle, such as a lone document with no sender, note or size, is passed as null.
    val firstSubtitle = subtitle.ifBlank { null }
    // Copying and rotating need a picture held as a local file.
    val image = target.kind == FileKind.Image && page.file != null
    // Each page keeps its own quarter turns, wrapping to zero: 270 + 90 = 360, and 360 % 360 = 0.
    val rotate = { turns[pager.currentPage] = ((turns[pager.currentPage] ?: 0) + 90) % 360 }
    val turn = ViewerAction("Повернуть", Icons.Outlined.RotateRight, rotate)
    val actionsHere = buildList {
        if (forward != null) add(ViewerAction("Переслать", Icons.AutoMirrored.Outlined.Forward, forward))
        // Copying also needs the viewer chrome, which may be absent.
        if (chrome != null && image) add(ViewerAction("Копировать", Icons.Outlined.ContentCopy) { copyImageAction(chrome, page, notice) })
        // Saving and sharing are offered only once the page has a local file.
        if (page.file != null) {
            add(ViewerAction(actions.saveLabel, Icons.Outlined.Download) { save(target, scope, page, notice, copies, actions) })
            if (actions.canShare) add(ViewerAction("Поделиться", Icons.Outlined.Share) {
                // Share the file as it is on disk now.
                liveFile(page, notice)?.let { actions.share(it) }
            })
        }
        if (image) add(turn)
    }
    // The key handler is rebuilt only when the page, file set, pager or scope changes.
    val pageKeys = remember(page, targets, pager, scope) { KeyNavigationHandler(page, targets, pager, scope) }
    ViewerFrame(
        title = title,
        subtitle = firstSubtitle,
        caption = target.caption,
        dark = dark,
        actions = actionsHere,
        onClose = onClose,
        modifier = Modifier
            .edgeSwipeBack(onClose)
            .focusRequester(focus)
            // Focusable so key events reach it.
            .focusable()
            .onPreviewKeyEvent(pageKeys),
        menu = { dismiss -> more(target, dismiss) },
        // Paging only within a set of several files.
        onPrevious = if (targets.size > 1 && pager.currentPage > 0) ({ pager.go(targets, scope, -1) }) else null,
        onNext = if (targets.size > 1 && pager.currentPage < targets.size - 1) ({ pager.go(targets, scope, 1) }) else null,
        notice = notice.value.ifEmpty { null },
        overlay = target.kind == FileKind.Image,
    ) {
        // Each page loads its file once it is current or next to it; a zoomed picture holds the pager still.
        HorizontalPager(pager, Modifier.fillMaxSize(), beyondViewportPageCount = 1, userScrollEnabled = !zoomed.value) { i ->
            key(targets[i]) {
                ViewerContent(
                    targets[i], pages[i], files, load, active = i == pager.currentPage, near = abs(i - pager.currentPage) == 1,
                    onZoom = { zoomed.value = it }, onOpen = { f -> openElsewhere(actions, pages[i], notice, f) },
                    onSave = { save(targets[i], scope, pages[i], notice, copies, actions) }, onForward = forward,
                    // A page never rotated shows at 0 degrees.
                    videoKey = videoKeys?.get(targets[i]).orEmpty(), onClose = onClose, turn = turns[i] ?: 0,
                )
            }
        }
    }
}

// 视频页收成迷你窗口：标记已交接，把 page 与 held 的 lease 一并移交（清引用不 close），
// 由迷你窗口关闭时统一释放，然后关闭查看器。
private fun videoPageClose(
    page: ViewerPage, held: Pair<String, AutoCloseable?>, url: String,
    engine: VideoEngine, target: FileTarget, f: File, onClose: () -> Unit,
    handed: MutableState<Boolean>,
) {
    // Set before onClose so that the dispose path, which receives this flag, sees the hand-off.
    handed.value = true
    // Taken before page.lease is cleared. held is an immutable Pair, so its lease is only moved
    // into this list and the mini window closes it.
    val leases = listOfNotNull(page.lease, held.second)
    page.lease = null
    // 迷你窗口关闭时逐个释放 lease，忽略关闭时的异常。
    VideoHost.toMini(VideoHost.Mini(url, engine, target, f) {
        // Each close is caught on its own, so one failure still lets the later leases close.
        leases.forEach { runCatching { it.close() } }
    })
    onClose()
}

// 缩放回调的空实现，忽略缩放状态变化。
private fun onZoomIgnored(zoomed: Boolean) {
}

private fun zoomableLayer(turn: Int, z: MutableFloatState, o: MutableState<Offset>, l: GraphicsLayerScope) {
    l.scaleX = z.floatValue; l.scaleY = z.floatValue
    l.translationX = o.value.x; l.translationY = o.value.y
    // turn is applied directly as degrees.
    l.rotationZ = turn.toFloat()
}

// 宽高互换后的内容放回原框中心。
private fun turnedFitPlacement(p: Placeable, pw: Int, ph: Int, s: Placeable.PlacementScope) {
    // Offsets the swapped child so its center meets the frame's center. For example, with pw=1080
    // and ph=1920, the 1920×1080 child is placed at (-420, 420), which puts its center at (540,
    // 960).
    with(s) { p.place((pw - ph) / 2, (ph - pw) / 2) }
}

private fun turnedFit(s: MeasureScope, m: Measurable, c: Constraints): MeasureResult {
    val pw = c.maxWidth; val ph = c.maxHeight
    // 按宽高互换后的尺寸量内容，旋转 90° 后正好铺满原框。
    val p = m.measure(Constraints.fixed(ph, pw))
    return s.layout(pw, ph) { turnedFitPlacement(p, pw, ph, this) }
}

@Composable
private fun textContentBody(markdown: Boolean, t: String) {
    if (markdown) ChatMarkdown(t, chatMarkdownColors(), modifier = Modifier.fillMaxWidth())
    else AppText(t, style = monoStyle, modifier = Modifier.horizontalScroll(rememberScrollState()))
}

@Composable private fun FlowRowScope.otherFileButtons(
    onOpen: () -> Unit, onSave: () -> Unit, onForward: (() -> Unit)?,
) {
    FilledTonalButton(onOpen) { AppText("打开") }
    FilledTonalButton(onSave) { AppText("保存到下载") }
    // 仅在提供转发回调时显示转发按钮。
    onForward?.let { FilledTonalButton(it) { AppText("转发") } }
}
