/*
 * Holds the published round video engine and a count of views showing it, and draws a floating,
 * draggable mini player from these. RoundMiniHost passes a RoundEngine factory to NowPlaying once
 * when it enters composition, then collects the NowPlaying state, the published engine and the
 * view count. It renders RoundMini only for a Round item without error, with an engine published,
 * while no view is showing the video. RoundMini stacks a shadowed background, the video surface, a
 * tap layer that pauses or resumes, a progress ring, a loading or play indicator and a close
 * button.
 */
package com.zenmerex.app.ui.video

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.player.NowPlaying
import com.zenmerex.app.core.player.PlayKind
import com.zenmerex.app.core.player.NowState
import kotlin.math.roundToInt

/**
 * Bus del vídeo redondo activo.
 *
 * - [video]: el motor de vídeo publicado.
 * - [bubbles]: cuántas vistas lo están mostrando. Lo sube/baja [shown].
 */
object RoundPlayback {
    /**
     * Starts empty, and only set below writes it.
     */
    private val _video = MutableStateFlow<VideoEngine?>(null)
    /**
     * Read-only view, collected by RoundMiniHost and compared by identity in RoundEngine.drop.
     */
    val video: StateFlow<VideoEngine?> = _video

    /**
     * Starts at 0, and only shown below changes it.
     */
    private val _bubbles = MutableStateFlow(0)
    val bubbles: StateFlow<Int> = _bubbles

    /** Una vista empieza (+1) o deja de mostrar (-1) el vídeo; nunca baja de 0. */
    internal fun shown(on: Boolean) {
        // update retries atomically, so concurrent calls lose no step; an extra false at 0 stays
        // at 0, e.g. true, false, false gives 0, not -1.
        _bubbles.update { (it + if (on) 1 else -1).coerceAtLeast(0) }
    }

    /** Fija el video publicado (o lo quita con null). */
    internal fun set(engine: VideoEngine?) {
        // StateFlow does not emit again when the engine set equals the current one.
        _video.value = engine
    }
}

/**
 * Side of the square mini player box.
 */
private val MiniSide = 132.dp

/**
 * Плавающий мини-кружок: тянется, по тапу — пауза/продолжить, крестик — закрыть.
 */
@Composable
fun RoundMiniHost(modifier: Modifier = Modifier) {
    // Ставит движок воспроизведения кружков.
    LaunchedEffect(Unit) { NowPlaying.installRounds { RoundEngine() } }
    val now by NowPlaying.state.collectAsState()
    val video by RoundPlayback.video.collectAsState()
    val bubbled by RoundPlayback.bubbles.collectAsState()
    // No current item means nothing is drawn; the composable runs again whenever a collected value
    // changes.
    val s = now ?: return
    if (s.item.kind != PlayKind.Round || s.error != null) return
    // RoundEngine publishes its engine later, on the main dispatcher, so a Round state can briefly
    // exist without a video and then nothing is drawn.
    val v = video ?: return
    // Видно только пока кружок не всплыл пузырём.
    if (bubbled > 0) return
    RoundMini(v, s, modifier)
}

@Composable
private fun RoundMini(video: VideoEngine, s: NowState, modifier: Modifier) {
    // One shape is used for shadow, clip, surface and ring, so all layers share the same outline.
    val shape = LocalRoundVideoShape.current
    // Drag offset in pixels; remember keeps it across recompositions but resets it when RoundMini
    // leaves composition, as when a view counted in bubbles hides it.
    var drag by remember { mutableStateOf(Offset.Zero) }

    // TopEnd alignment puts the mini player in the top right corner before padding and offset move
    // it.
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopEnd) {
        // Отступ сверху зависит от того, есть ли статус-бар.
        Box(
            Modifier.padding(end = 12.dp, top = if (WindowInsets.statusBars.getTop(LocalDensity.current) > 0) 132.dp else 96.dp)
                .offset { IntOffset(drag.x.roundToInt(), drag.y.roundToInt()) }
                .size(MiniSide)
                .pointerInput(Unit) {
                    // Keyed on Unit, so one gesture coroutine lives as long as the box; consuming
                    // the change keeps parents from handling the same drag.
                    detectDragGestures { change, dragAmount ->
                        change.consume()
                        // The offset lambda reads drag at placement, so moving shifts the box
                        // without recomposing its content.
                        drag += dragAmount
                    }
                },
        ) {
            // Drawn first, so it lies under the video and every layer after it.
            Box(
                Modifier.fillMaxSize()
                    .shadow(8.dp, shape)
                    .clip(shape)
                    .background(Color(0xFF1C1F24)),
            )
            VideoSurface(video, Modifier.fillMaxSize(), true, shape)
            // Тап — пауза/продолжить.
            Box(
                Modifier.fillMaxSize().clip(shape).clickable(
                    onClickLabel = if (s.playing) "Пауза" else "Смотреть",
                    onClick = { if (s.playing) NowPlaying.pause() else NowPlaying.resume() },
                ),
            )
            // Полоса прогресса по контуру.
            Canvas(Modifier.fillMaxSize().padding(2.dp)) {
                // The 2dp inset and 3dp stroke keep the ring inside the clipped edge; its fill
                // follows s.progress.
                drawRing(shape, s.progress, Color.White.copy(alpha = 0.92f), 3.dp.toPx())
            }
            // Загрузка — спиннер, пауза — значок воспроизведения.
            when {
                // Loading is tested first, so a loading item shows only the spinner even while
                // paused.
                s.loading -> CircularProgressIndicator(
                    color = Color.White, strokeWidth = 2.5.dp,
                    modifier = Modifier.align(Alignment.Center).size(32.dp),
                )
                !s.playing -> Box(
                    modifier = Modifier.align(Alignment.Center).size(40.dp).clip(androidx.compose.foundation.shape.CircleShape).background(Color.Black.copy(alpha = 0.45f)),
                    contentAlignment = Alignment.Center,
                ) {
                    // No content description, since the tap layer beneath already carries a click
                    // label.
                    androidx.compose.material3.Icon(Icons.Rounded.PlayArrow, null, Modifier.size(26.dp), tint = Color.White)
                }
            }
            // Закрыть видеосообщение.
            Box(
                Modifier.align(Alignment.TopEnd).offset(10.dp, (-10).dp).size(44.dp).clip(androidx.compose.foundation.shape.CircleShape)
                    .clickable(onClickLabel = "Закрыть видеосообщение") { NowPlaying.close() },
                contentAlignment = Alignment.Center,
            ) {
                // The 44dp outer box is the touch target; this 28dp circle is only the visible
                // badge.
                Box(
                    modifier = Modifier.size(28.dp).clip(androidx.compose.foundation.shape.CircleShape).background(Color.Black.copy(alpha = 0.6f)),
                    contentAlignment = Alignment.Center,
                ) {
                    androidx.compose.material3.Icon(
                        Icons.Rounded.Close,
                        contentDescription = "Закрыть видеосообщение",
                        modifier = Modifier.size(18.dp),
                        tint = Color.White,
                    )
                }
            }
        }
    }
}
