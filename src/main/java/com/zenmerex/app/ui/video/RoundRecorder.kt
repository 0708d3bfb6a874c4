/*
 * Draws the full-screen overlay for recording a round video note on top of a RoundCamera, and
 * turns taps and gestures into camera calls or the caller's cancel and send callbacks. Each
 * recomposition, RoundRecorderOverlay reads the camera's elapsed time, start-up flag, zoom and
 * capabilities, works out the remaining time and whether the countdown is due, then draws the
 * preview inside two progress rings, the camera buttons and the bottom strip. The zoomGestures
 * modifier feeds wheel and pinch input to camera.zoomTo and stamps a time that briefly shows a
 * zoom label. Timer text comes from roundClock and zoom text from zoomLabel.
 */
package com.zenmerex.app.ui.video

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.Cameraswitch
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.IconButton
import com.zenmerex.app.ui.ChatColumnWidth
import com.zenmerex.app.ui.readableWidth
import com.zenmerex.app.ui.tapClickable
import kotlinx.coroutines.delay
import kotlin.math.round

/** Имя файла записанного кружка. */
fun roundFileName(at: Long): String = "video_note_$at.mp4"

/** Полноэкранный оверлей записи кружка: превью в кольце-таймере, кнопки камеры и полоса
 * «удалить / время / отправить». */
@Composable
fun RoundRecorderOverlay(
    camera: RoundCamera,
    onCancel: () -> Unit,
    onSend: () -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape = LocalRoundVideoShape.current,
) {
    // Holds the time of the last zoom change and keys the effect below. Zero means no zoom has
    // happened yet, so the effect then does nothing.
    var zoomedAt by remember { mutableLongStateOf(0L) }
    var zoomShown by remember { mutableStateOf(false) }
    // Each new zoomedAt value cancels the running effect and starts it again, so the label stays
    // up for ZOOM_LABEL_MS after the latest change, not the first one.
    LaunchedEffect(zoomedAt) {
        if (zoomedAt > 0L) {
            zoomShown = true
            delay(ZOOM_LABEL_MS)
            zoomShown = false
        }
    }
    // Holds the user's toggle for lighting with the screen. It only takes effect through lit,
    // which also needs camera.canLight, so the overlay goes back to dark colours if the camera
    // cannot light even while this flag stays true.
    var light by remember { mutableStateOf(false) }
    val lit = light && camera.canLight
    val elapsed = camera.elapsedMs
    // 60 с — предел длины кружка.
    val remaining = 60_000L - elapsed
    // The countdown needs a camera that has started and a positive elapsed time, so it cannot
    // appear before recording begins. With ROUND_ENDING_MS at 5000 it turns on once elapsed
    // reaches 55000 ms.
    val ending = !camera.starting && elapsed > 0 && remaining <= ROUND_ENDING_MS
    val orange = Hue.Orange.color()
    BoxWithConstraints(
        modifier
            .fillMaxSize()
            .background(
                // При подсветке экраном фон почти белый, иначе — затемнение.
                if (lit) Color.White.copy(alpha = 0.94f) else Color.Black.copy(alpha = 0.78f),
            )
            .zoomGestures(camera) { zoomedAt = System.currentTimeMillis() },
    ) {
        // Перехватывает касания, чтобы они не доходили до экрана под оверлеем.
        Box(Modifier.matchParentSize().pointerInput(Unit) { detectTapGestures { } })
        // The disc side is the smallest of three limits. For example, a 360×800 dp box gives 280,
        // 336 and 420 dp, so the disc is 280 dp.
        val disc = minOf(maxWidth - 80.dp, maxHeight * 0.42f, 420.dp)
        // Превью чуть выше центра, чтобы снизу поместилась полоса управления.
        Column(
            Modifier.align(Alignment.Center).offset(y = -maxHeight * 0.06f),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Плашка обратного отсчёта — только в последние секунды записи.
            Box(Modifier.height(40.dp), contentAlignment = Alignment.Center) {
                if (ending) {
                    // Rounds up to whole seconds so a partial second still counts. 4001 ms left
                    // shows 5, 4000 shows 4, and 1 ms shows 1.
                    val left = (remaining + 999) / 1000
                    AppText(
                        "Ещё $left с — и кружок уйдёт сам",
                        modifier = Modifier
                            .clip(RoundedCornerShape(percent = 50))
                            .background(orange)
                            .padding(horizontal = 14.dp, vertical = 6.dp),
                        color = Color.White,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            // The preview is inset by 7 dp while the Canvas fills the whole box, which leaves room
            // around the video for the rings drawn over it.
            Box(Modifier.size(disc)) {
                camera.Preview(Modifier.fillMaxSize().padding(7.dp), shape)
                // Фоновое кольцо и дуга прошедшего времени.
                Canvas(Modifier.fillMaxSize()) {
                    val stroke = 3.dp.toPx()
                    // Draws the full background ring (fraction 1). Its colour is dark on the lit
                    // white background and faint white on the dark one.
                    drawRing(
                        shape, 1f,
                        if (lit) Color.Black.copy(alpha = 0.12f) else Color.White.copy(alpha = 0.24f),
                        stroke,
                    )
                    // Draws the elapsed arc as a fraction of the 60 s limit, so 30000 ms fills
                    // half the ring. Orange while the countdown runs takes priority over the lit
                    // colour.
                    drawRing(
                        shape,
                        elapsed.toFloat() / 60_000L,
                        when { ending -> orange; lit -> Color.Black.copy(alpha = 0.75f); else -> Color.White },
                        stroke,
                    )
                }
                // Пока камера запускается — индикатор поверх превью.
                if (camera.starting) {
                    // Spinner and caption are centred over the preview only while the camera is
                    // still starting.
                    Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(
                            Modifier.size(30.dp),
                            color = Color.White.copy(alpha = 0.85f),
                            strokeWidth = 2.5.dp,
                        )
                        AppText(
                            "Включаем камеру…",
                            modifier = Modifier.padding(top = 12.dp),
                            color = Color.White.copy(alpha = 0.9f),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
                // Метка зума видна недолго после его изменения.
                if (zoomShown && camera.maxZoom > 1f) {
                    // The label is skipped when maxZoom is 1 or less, because zoom then cannot
                    // leave 1.
                    AppText(
                        zoomLabel(camera.zoom),
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .padding(top = 18.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(Color.Black.copy(alpha = 0.5f))
                            .padding(horizontal = 8.dp, vertical = 2.dp),
                        color = Color.White,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
            // An optional message from the camera. It is shown only when not null, and its colour
            // follows the lit background.
            camera.note?.let { note ->
                AppText(
                    note,
                    modifier = Modifier.padding(top = 12.dp).widthIn(max = 320.dp),
                    color = if (lit) Color.Black else Color.White,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Кнопки смены камеры и подсветки под превью.
            if (camera.canTurn || camera.canLight) {
                // The row appears only if the camera can either switch or light, so an empty row
                // never takes up space.
                Row(
                    Modifier.padding(top = 18.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    if (camera.canTurn) {
                        // Passes false for the on flag, so the switch button is never shown as
                        // active. It only follows the lit background colours.
                        CameraButton(
                            Icons.Outlined.Cameraswitch,
                            "Камера",
                            "Сменить камеру",
                            lit, false, onClick = camera::turn,
                        )
                    }
                    if (camera.canLight) {
                        // Passes lit as the on flag, so the button shows as active exactly while
                        // screen light is in effect. Its spoken description flips with it.
                        CameraButton(
                            Icons.Outlined.LightMode,
                            "Свет",
                            if (lit) "Выключить подсветку" else "Подсветить экраном",
                            lit, lit, onClick = { light = !light },
                        )
                    }
                }
            }
        }
        // Keeps the strip at the bottom within the readable chat column width, raised above the
        // navigation bar and the keyboard.
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .readableWidth(ChatColumnWidth)
                .navigationBarsPadding()
                .imePadding()
                .padding(start = 12.dp, end = 12.dp, bottom = 8.dp),
        ) {
            RoundStrip(
                elapsedMs = elapsed,
                starting = camera.starting,
                onCancel = onCancel,
                onSend = onSend,
            )
        }
    }
}

/**
 * A round icon button with a caption underneath. The description is used both as the click label
 * and as the content description, so the icon itself has none and is not read twice.
 */
@Composable
private fun CameraButton(
    icon: ImageVector,
    word: String,
    description: String,
    lit: Boolean,
    on: Boolean,
    onClick: () -> Unit,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The on state takes priority over lit. On gives a black circle with a white icon, lit
        // gives a faint black circle with a black icon, and otherwise the circle is translucent
        // white with a white icon.
        val container = if (on) Color.Black else if (lit) Color.Black.copy(alpha = 0.08f) else Color.White.copy(alpha = 0.16f)
        val tint = if (on) Color.White else if (lit) Color.Black else Color.White
        Box(
            Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(container)
                .tapClickable(onClickLabel = description, onClick = onClick)
                .semantics { contentDescription = description },
            contentAlignment = Alignment.Center,
        ) {
            Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = tint)
        }
        AppText(
            word,
            modifier = Modifier.padding(top = 6.dp),
            color = if (lit) Color.Black.copy(alpha = 0.75f) else Color.White.copy(alpha = 0.9f),
            // Подпись подхватывает контраст подсветки кадра.
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

// Нижняя полоса записи: удалить, время, отправить.
@Composable
private fun RoundStrip(elapsedMs: Long, starting: Boolean, onCancel: () -> Unit, onSend: () -> Unit) {
    // Delete sits on the left, then the timer. The weighted spacer pushes the send button to the
    // right end.
    Row(
        Modifier
            .fillMaxWidth()
            .height(64.dp)
            .clip(RoundedCornerShape(32.dp))
            .background(MaterialTheme.colorScheme.surfaceContainerHigh)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onCancel, modifier = Modifier.size(48.dp)) {
            Icon(Icons.Outlined.Delete, contentDescription = "Удалить")
        }
        Spacer(Modifier.width(6.dp))
        // While the camera is starting, the strip shows a fixed, dimmed 0:00 instead of the
        // roundClock text, which has a tenths digit.
        RecordTime(if (starting) "0:00" else roundClock(elapsedMs), dim = starting)
        Spacer(Modifier.weight(1f))
        val coral = MaterialTheme.colorScheme.primary
        // Sending is disabled and faded to 40% alpha while starting, so a note cannot be sent
        // before the camera is recording.
        Box(
            Modifier
                .size(56.dp)
                .clip(CircleShape)
                .background(if (starting) coral.copy(alpha = 0.4f) else coral)
                .tapClickable(enabled = !starting, onClickLabel = "Отправить", onClick = onSend)
                .semantics { contentDescription = "Отправить кружок" },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Outlined.ArrowUpward,
                contentDescription = null,
                modifier = Modifier.size(26.dp),
                tint = MaterialTheme.colorScheme.onPrimary,
            )
        }
    }
}

/** Точка «идёт запись» и счётчик времени. */
@Composable
fun RecordTime(time: String, modifier: Modifier = Modifier, dim: Boolean = false) {
    // A small red dot sits inside a faint red halo. The dim flag lowers only the dot, to 45%
    // alpha.
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier
                .size(20.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.error.copy(alpha = 0.18f)),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                Modifier
                    .size(10.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.error.copy(alpha = if (dim) 0.45f else 1f)),
            )
        }
        Spacer(Modifier.width(8.dp))
        AppText(time, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold, maxLines = 1, style = MaterialTheme.typography.titleSmall)
    }
}

/** {@code м:сс,д} — таймер кружка. */
fun roundClock(ms: Long): String {
    // Negative input is clamped to 0, then whole tenths are taken by integer division. For
    // example, 75340 ms gives 753 tenths, 75 s, and the text 1:15,3.
    val deci = (ms.coerceAtLeast(0) / 100)
    val sec = deci / 10
    return "${sec / 60}:${(sec % 60).toString().padStart(2, '0')},${deci % 10}"
}

/**
 * How long the zoom label stays visible after the most recent zoom change.
 */
private const val ZOOM_LABEL_MS = 1200L

const val ROUND_ZOOM_MAX = 5f

/** За сколько до конца записи показывается обратный отсчёт. */
const val ROUND_ENDING_MS = 5_000L

/**
 * Each wheel event multiplies zoom by this factor or divides by it. Two steps in from 1 give 1.12,
 * then about 1.254.
 */
private const val WHEEL_STEP = 1.12f

fun zoomLabel(factor: Float): String {
    // Rounds to tenths and drops a zero fraction. 2.0 gives 20 and the text 2×, while 1.26 gives
    // 13 and the text 1,3×.
    val tenths = round(factor * 10).toInt()
    return if (tenths % 10 == 0) "${tenths / 10}×" else "${tenths / 10},${tenths % 10}×"
}

/** Зум колесом (шаг {@link WHEEL_STEP}) и щипком двумя пальцами. */
private fun Modifier.zoomGestures(camera: RoundCamera, onZoom: () -> Unit): Modifier = pointerInput(camera) {
    awaitPointerEventScope {
        while (true) {
            val event = awaitPointerEvent()
            val factor = if (event.type == PointerEventType.Scroll) {
                // Vertical scroll deltas are summed. Any negative sum zooms in by one step and any
                // positive sum zooms out by one step, whatever the size.
                val dy = event.changes.sumOf { it.scrollDelta.y.toDouble() }.toFloat()
                if (dy == 0f) 1f else if (dy < 0f) WHEEL_STEP else 1f / WHEEL_STEP
            } else if (event.changes.count { it.pressed } >= 2) {
                // Pinch counts only when at least two pointers are pressed. The factor is the
                // change in finger spread since the previous event.
                event.calculateZoom()
            } else {
                1f
            }
            if (factor != 1f) {
                // The new zoom is clamped to at most maxZoom and then to at least 1, so a maxZoom
                // below 1 still yields 1. For example, 4.8 × 1.12 = 5.376, which becomes 5 with a
                // maxZoom of 5.
                camera.zoomTo((camera.zoom * factor).coerceAtMost(camera.maxZoom).coerceAtLeast(1f))
                // The changes are consumed so other handlers ignore them, then the time is stamped
                // for the label. This still runs when the clamp leaves the zoom unchanged at a
                // limit, so the label shows there too.
                event.changes.forEach { it.consume() }
                onZoom()
            }
        }
    }
}
