/*
 * Compose views for video in chats: round video messages with a seekable progress ring, gallery
 * and list covers, a full-size player with a seek bar, and a draggable floating mini player. A
 * round bubble reads NowPlaying and RoundPlayback. It matches the current playback to its own item
 * by id and kind, and shows the live surface only while there is no error and a video is present.
 * The full player and the mini both read a VideoEngine's state flow and drive it with toggle,
 * seekTo and play. The mini is whatever VideoHost.mini currently holds.
 */
package com.zenmerex.app.ui.video

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.OpenInFull
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.player.NowPlaying
import com.zenmerex.app.core.player.PlayItem
import com.zenmerex.app.core.player.PlayKind
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.chat.MessageAction
import com.zenmerex.app.ui.chat.attachmentClicks
import com.zenmerex.app.ui.files.LocalOpenFile
import com.zenmerex.app.ui.media.LocalVoiceTranscriber
import com.zenmerex.app.ui.media.SeekLine
import com.zenmerex.app.ui.media.TranscriptButton
import com.zenmerex.app.ui.media.playClock
import java.io.File
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.roundToInt

/** The side of a round video in a chat. */
val RoundVideoSize: Dp = 220.dp

/** The outline of round videos: their preview, playback, ring and mini. */
val LocalRoundVideoShape = staticCompositionLocalOf<Shape> { CircleShape }

/**
 * Draws the first [progress] (0..1) of [shape]'s outline as a ring of [stroke] px, clockwise from
 * the top for a circle, along the outline for any other shape.
 */
fun DrawScope.drawRing(shape: Shape, progress: Float, color: Color, stroke: Float) {
    // Progress is clamped first, so 1.3 draws a full ring, and zero or a negative value draws
    // nothing.
    val part = progress.coerceIn(0f, 1f)
    if (part <= 0f) return
    // The outline is inset by the stroke, half on each side, so the stroke's outer edge lands on
    // the canvas edge instead of being clipped. For example, a 220-wide canvas with a 6 px stroke
    // gets a 214-wide outline drawn from (3, 3).
    val inner = Size(size.width - stroke, size.height - stroke)
    // Only a shape equal to CircleShape takes the arc route. Starting at -90° puts the start at
    // twelve o'clock, and a sweep of 360×part runs clockwise, so part 0.25 ends at three o'clock.
    if (shape == CircleShape) {
        drawArc(
            color, -90f, 360f * part, useCenter = false,
            topLeft = Offset(stroke / 2, stroke / 2), size = inner,
            style = Stroke(stroke, cap = StrokeCap.Round),
        )
        return
    }
    // Any other shape is turned into a path at the inset size and measured. The first length×part
    // of it is cut out, so the ring starts wherever that shape's outline path begins.
    val outline = Path().apply { addOutline(shape.createOutline(inner, layoutDirection, this@drawRing)) }
    val measure = PathMeasure().apply { setPath(outline, false) }
    val piece = Path()
    // startWithMoveTo = true begins the piece with a move to its first point, so no line joins it
    // to the origin.
    measure.getSegment(0f, measure.length * part, piece, true)
    // The piece was built in inset coordinates, so it is shifted by half the stroke to line up the
    // same way as the arc case.
    translate(stroke / 2, stroke / 2) { drawPath(piece, color, style = Stroke(stroke, cap = StrokeCap.Round)) }
}

/** The share of a full turn (0..1, clockwise from the top) at [position] in a [width]×[height] area. */
internal fun ringPart(position: Offset, width: Int, height: Int): Float {
    // atan2 measures from the right with y growing downward, and adding 90 moves zero to the top.
    // In a 200×200 area, a touch at (200, 100) gives 0 + 90 = 90°, which is 0.25, and a touch at
    // (100, 0) gives -90 + 90 = 0°.
    val angle = atan2(position.y - height / 2f, position.x - width / 2f) * 180f / PI.toFloat() + 90f
    // Adding 360 before the remainder folds -90..270 into 0..360. A touch at (0, 100) gives 270°,
    // which is 0.75. A touch at (0, 0) gives -135 + 90 = -45, then 315°, which is 0.875.
    return ((angle + 360f) % 360f) / 360f
}

/**
 * A round video message: its cover until it plays, the video while [playItem] is the one now
 * playing (with the progress ring that seeks), a download mark while [file] is not here yet.
 * A tap fetches the file or plays and pauses it; the right button opens [menuActions].
 */
@Composable
fun RoundVideo(
    file: File?,
    cover: ImageBitmap?,
    durationMs: Long?,
    name: String,
    loading: Float?,
    onFetch: () -> Unit,
    menuActions: () -> List<MessageAction>,
    playItem: PlayItem?,
    playQueue: (() -> List<PlayItem>)?,
    transcribeAt: TranscribeAt?,
) {
    val shape = LocalRoundVideoShape.current
    val now by NowPlaying.state.collectAsState()
    val video by RoundPlayback.video.collectAsState()
    // s is set only when this bubble's item is the one playing and it is a round. Otherwise it is
    // null, which hides the ring and falls back to the duration clock and the play label.
    val s = now?.takeIf { playItem != null && it.item.id == playItem.id && it.item.kind == PlayKind.Round }
    // shown needs a matching state, no error and a video from RoundPlayback. When there is an
    // error, the cover stays and the error text is drawn over it.
    val shown = s != null && s.error == null && video != null
    // While this bubble shows the playing round, the floating mini stays hidden.
    DisposableEffect(shown) {
        // The effect restarts whenever shown flips. Only a true value is reported here, and each
        // restart disposes the previous RoundPlayingDisposable, which was built with the old
        // value.
        if (shown) RoundPlayback.shown(true)
        RoundPlayingDisposable(shown)
    }
    // seek holds the ring share while a gesture sets it. While it is null, the ring follows
    // playback progress.
    var seek by remember { mutableStateOf<Float?>(null) }
    val transcriber = LocalVoiceTranscriber.current
    // Without a file, a tap fetches it. With a file, a tap toggles playItem, queued with playQueue
    // or, when there is none, alone. With a file but no playItem, the tap does nothing.
    val tap = {
        when {
            file == null -> onFetch()
            playItem != null -> NowPlaying.toggle(playItem.id, playQueue ?: { listOf(playItem) })
        }
    }
    Row(verticalAlignment = Alignment.Bottom) {
        // The transcript button goes on the side transcribeAt names, and only when a transcriber
        // is provided and there is an item to play. A null transcribeAt shows it on neither side.
        if (transcriber != null && playItem != null && transcribeAt == TranscribeAt.Left) {
            TranscriptButton(transcriber, playItem, mine = false, ink = MaterialTheme.colorScheme.primary)
        }
        // The box clips everything inside it to the shared round shape. The click label reads
        // pause only while this round is the current playback and is playing.
        Box(
            Modifier.size(RoundVideoSize)
                .clip(shape)
                .background(Color(0xFF1C1F24))
                .attachmentClicks(tap, if (s?.playing == true) "Пауза" else "Смотреть", menuActions)
                .semantics { contentDescription = name },
        ) {
            // The cover is dropped once the live video is shown, so the two never stack.
            if (cover != null && !shown) {
                Image(cover, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
            // video is a delegated state, so it is copied to a local first to let the null check
            // smart-cast.
            val v = video
            if (shown && v != null) VideoSurface(v, Modifier.fillMaxSize(), true, shape)
            // The ring appears only for the current playback. Its pointer handler is keyed on
            // durationMs, so it restarts when the duration changes, and the loop calls
            // ringSeekGesture again each time one call returns.
            if (s != null) {
                Canvas(
                    Modifier.fillMaxSize().padding(2.dp).pointerInput(s.durationMs) {
                        awaitPointerEventScope { while (true) ringSeekGesture(4.dp, { seek = it }, s) }
                    },
                ) {
                    // While seek is set, the ring draws the share from the gesture instead of
                    // s.progress.
                    drawRing(shape, seek ?: s.progress, Color.White.copy(alpha = 0.92f), 3.dp.toPx())
                }
            }
            when {
                // A negative share is a download of unknown length.
                loading != null && loading >= 0f -> CircularProgressIndicator(
                    progress = { loading.coerceIn(0f, 1f) },
                    color = Color.White, strokeWidth = 2.5.dp,
                    modifier = Modifier.align(Alignment.Center).size(40.dp),
                )
                // Branch order matters. A negative loading value or a loading player falls through
                // to here and gets the smaller indeterminate spinner, for example loading = -1.
                loading != null || s?.loading == true -> CircularProgressIndicator(
                    color = Color.White, strokeWidth = 2.5.dp, modifier = Modifier.align(Alignment.Center).size(32.dp),
                )
                // Reached only when nothing is loading. A missing file shows the download mark.
                file == null -> RoundMark(Icons.Rounded.Download, "Скачать", Modifier.align(Alignment.Center))
                // With a file that is not playing, including an item that is not current, the play
                // mark shows. While it is playing, no mark is drawn.
                s?.playing != true -> RoundMark(Icons.Rounded.PlayArrow, null, Modifier.align(Alignment.Center))
            }
            // While current, the clock shows the playback position. Otherwise it shows the known
            // duration, and with neither there is no clock.
            val clock = if (s != null) playClock(s.positionMs) else durationMs?.let { playClock(it) }
            if (clock != null) {
                AppText(
                    clock, color = Color.White, style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 14.dp)
                        .clip(RoundedCornerShape(8.dp)).background(Color.Black.copy(alpha = 0.45f))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                )
            }
            // Playback errors overlay the top of the circle, at most two lines, padded away from
            // the curved edge.
            s?.error?.let {
                AppText(
                    it, color = Color.White, maxLines = 2, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.align(Alignment.TopCenter).padding(top = 24.dp, start = 24.dp, end = 24.dp),
                )
            }
        }
        if (transcriber != null && playItem != null && transcribeAt == TranscribeAt.Right) {
            TranscriptButton(transcriber, playItem, mine = false, ink = MaterialTheme.colorScheme.primary)
        }
    }
}

/**
 * A 44.dp translucent dark disc with a white 28.dp icon. A null label leaves the icon without a
 * content description.
 */
@Composable
private fun RoundMark(icon: androidx.compose.ui.graphics.vector.ImageVector, label: String?, modifier: Modifier) {
    Box(
        modifier.size(44.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.45f)),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, label, Modifier.size(28.dp), tint = Color.White) }
}

/**
 * The cover of a video in a gallery or a list: the picture cropped to fill, a play mark, the
 * duration (or [label] while the video is not probed yet) and the [singleFooter] name below.
 */
@Composable
fun VideoCover(
    cover: ImageBitmap?,
    durationMs: Long?,
    singleFooter: String,
    modifier: Modifier = Modifier,
    label: String? = null,
) {
    // The box takes its size from the caller's modifier, and the cover is cropped to fill it.
    Box(modifier.clip(RoundedCornerShape(10.dp)).background(Color(0xFF1C1F24))) {
        if (cover != null) Image(cover, singleFooter, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        RoundMark(Icons.Rounded.PlayArrow, null, Modifier.align(Alignment.Center))
        // A zero or negative duration counts as unknown, so label shows instead. With durationMs 0
        // and no label, the corner stays empty.
        val corner = durationMs?.takeIf { it > 0 }?.let { playClock(it) } ?: label
        if (corner != null) {
            AppText(
                corner, color = Color.White, style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.align(Alignment.TopEnd).padding(6.dp)
                    .clip(RoundedCornerShape(6.dp)).background(Color.Black.copy(alpha = 0.5f))
                    .padding(horizontal = 5.dp, vertical = 1.dp),
            )
        }
        // An empty name draws no footer strip.
        if (singleFooter.isNotEmpty()) {
            AppText(
                singleFooter, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.45f)).padding(horizontal = 6.dp, vertical = 3.dp),
            )
        }
    }
}

/**
 * The full-size player of a video file: the picture fitted in the middle, a tap plays or
 * pauses it, the bar below seeks and shows the time, the cross closes. A tap beside the picture
 * goes to [onOutside]. While not [active] the controls are hidden.
 */
@Composable
fun VideoPlayerView(
    engine: VideoEngine,
    modifier: Modifier,
    active: Boolean,
    onClose: () -> Unit,
    onOutside: (() -> Unit)?,
) {
    val s by engine.state.collectAsState()
    var drag by remember { mutableStateOf<Float?>(null) }
    // Taps anywhere in the area go to onOutside. The picture's own tap handler is nested inside
    // and consumes taps on the picture, so those never reach onOutside.
    BoxWithConstraints(
        modifier.pointerInput(onOutside) { detectTapGestures { onOutside?.invoke() } },
        contentAlignment = Alignment.Center,
    ) {
        // While the ratio is unknown, the picture is laid out at 16:9.
        val ratio = s.ratio ?: (16f / 9f)
        // A box wider than the ratio is bounded by its height, otherwise by its width. For
        // example, 1200×500 at 16:9 gives 2.4 > 1.78, so the height is 500 and the width about
        // 889.
        val fit = if (maxWidth / maxHeight > ratio) Modifier.height(maxHeight).aspectRatio(ratio) else Modifier.width(maxWidth).aspectRatio(ratio)
        Box(fit.pointerInput(engine) { detectTapGestures { engine.toggle() } }) {
            VideoSurface(engine, Modifier.fillMaxSize(), false, null)
        }
        s.error?.let { AppText(it, color = Color.White, modifier = Modifier.padding(24.dp)) }
        // The spinner shows while buffering, and also before ready unless an error is there to
        // show instead.
        if (s.buffering || (!s.ready && s.error == null)) CircularProgressIndicator(color = Color.White)
        // While inactive, the picture, error and spinner still draw, and only the close button and
        // the bottom bar are left out.
        if (!active) return@BoxWithConstraints
        Box(
            Modifier.align(Alignment.TopEnd).padding(12.dp).size(44.dp).clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.45f)).clickable(onClickLabel = "Закрыть видео", onClick = onClose),
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Rounded.Close, "Закрыть видео", Modifier.size(20.dp), tint = Color.White) }
        Row(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color.Black.copy(alpha = 0.45f))
                .padding(horizontal = 12.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.size(44.dp).clip(CircleShape).clickable(onClickLabel = if (s.playing) "Пауза" else "Смотреть") { engine.toggle() },
                contentAlignment = Alignment.Center,
            ) { Icon(if (s.playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow, null, tint = Color.White) }
            // Both handlers are keyed on durationMs, so their lambdas use the current duration.
            Box(
                Modifier.weight(1f).height(44.dp).pointerInput(engine, s.durationMs) {
                    // The share of the track width is clamped to 0..1. On a 400-wide track, x =
                    // 100 gives 0.25, and with durationMs 60000 the seek goes to 15000.
                    val part = { x: Float -> (x / size.width).coerceIn(0f, 1f) }
                    // A drag only moves the line while it lasts and seeks once, on drag end. A
                    // cancelled drag clears the share and seeks nowhere.
                    detectHorizontalDragGestures(
                        onDragStart = { drag = part(it.x) },
                        onDragEnd = { drag?.let { engine.seekTo((it * s.durationMs).toLong()) }; drag = null },
                        onDragCancel = { drag = null },
                    ) { change, _ -> drag = part(change.position.x) }
                }.pointerInput(engine, s.durationMs) {
                    // A plain tap seeks straight to the tapped share.
                    detectTapGestures { engine.seekTo(((it.x / size.width).coerceIn(0f, 1f) * s.durationMs).toLong()) }
                },
                contentAlignment = Alignment.Center,
            ) { SeekLine(progress = drag ?: s.part, dragging = drag != null, color = Color.White) }
            // While dragging, the clock shows the dragged time instead of the playing position.
            AppText(
                playClock(drag?.let { (it * s.durationMs).toLong() } ?: s.positionMs) + " / " + playClock(s.durationMs),
                color = Color.White, style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(start = 8.dp),
            )
        }
    }
}

/**
 * The floating mini of a video that left its viewer ([VideoHost.mini]): it can be dragged, a tap
 * plays or pauses it, one button opens it full again, the other closes it.
 */
@Composable
fun VideoMiniHost(modifier: Modifier = Modifier) {
    val mini by VideoHost.mini.collectAsState()
    // When there is no mini, nothing is drawn.
    val m = mini ?: return
    val open = LocalOpenFile.current
    val s by m.engine.state.collectAsState()
    // The drag offset is remembered per mini, so a new mini starts back in the corner.
    var drag by remember(m) { mutableStateOf(Offset.Zero) }
    // The mini keeps playing what the viewer played; it only pauses on a tap.
    LaunchedEffect(m) { if (!m.engine.state.value.playing) m.engine.play() }
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.BottomEnd) {
        // The offset is added after the 16.dp padding. The width is fixed at 240.dp and the height
        // comes from the ratio, 135.dp at the default 16:9.
        Box(
            Modifier.padding(16.dp)
                .offset { IntOffset(drag.x.roundToInt(), drag.y.roundToInt()) }
                .width(240.dp).aspectRatio(s.ratio ?: (16f / 9f))
                .clip(RoundedCornerShape(12.dp)).background(Color.Black)
                .pointerInput(m) { detectDragGestures { change, amount -> change.consume(); drag += amount } }
                .clickable(onClickLabel = if (s.playing) "Пауза" else "Смотреть") { m.engine.toggle() },
        ) {
            VideoSurface(m.engine, Modifier.fillMaxSize(), false, null)
            Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(4.dp)) {
                // A thin progress strip along the bottom edge. It can't be seeked here.
                SeekLine(progress = s.part, color = Color.White)
            }
            Row(Modifier.align(Alignment.TopEnd)) {
                // Opening hands m.target to the LocalOpenFile handler. The mini itself is not
                // closed here.
                Box(
                    Modifier.size(36.dp).clickable(onClickLabel = "Открыть видео") { open(m.target) },
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Rounded.OpenInFull, "Открыть видео", Modifier.size(18.dp), tint = Color.White) }
                Box(
                    Modifier.size(36.dp).clickable(onClickLabel = "Закрыть видео") { VideoHost.closeMini() },
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Rounded.Close, "Закрыть видео", Modifier.size(20.dp), tint = Color.White) }
            }
        }
    }
}
