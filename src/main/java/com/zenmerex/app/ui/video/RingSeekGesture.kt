package com.zenmerex.app.ui.video

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.player.NowPlaying
import com.zenmerex.app.core.player.NowState

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Жест перемотки по кольцу мини-плеера. Начинается, только если палец опустился
 * рядом с бегунком; после выхода за тач-слоп сообщает в [onDrag] долю круга под
 * пальцем, а при отпускании перематывает [NowPlaying] на неё. В конце жеста
 * [onDrag] всегда получает null.
 */
internal suspend fun AwaitPointerEventScope.ringSeekGesture(
    inset: Dp,
    onDrag: (Float?) -> Unit,
    s: NowState,
) {
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    // This is the ring radius: half the smaller side minus the inset. For example, 200×160 px with
    // an 8 px inset gives 72 px.
    val stroke = minOf(size.width, size.height) / 2f - inset.toPx()
    // Куда указывает бегунок сейчас — там и ловим. Промахнулся мимо — жест не наш.
    val p = NowPlaying.state.value?.progress ?: 0f
    // Progress 0 sits at the top (−90°) and grows clockwise. For example, 0.25 gives 0°, on the
    // right.
    val rad = (p.coerceIn(0f, 1f) * 360f - 90f) * PI.toFloat() / 180f
    val knob = Offset(
        size.width / 2f + stroke * cos(rad),
        size.height / 2f + stroke * sin(rad),
    )
    // A press more than 36dp from the knob is left unconsumed for other handlers.
    if ((down.position - knob).getDistance() > 36.dp.toPx()) return
    var drag: Float? = null
    var travelled = 0f
    try {
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            // If this pointer is missing from the event, the loop ends, but a started drag still
            // seeks.
            val c = event.changes.firstOrNull { it.id == down.id } ?: break
            if (!c.pressed) {
                // Отпустил — если шла перемотка, событие поглощаем.
                if (drag != null) c.consume()
                break
            }
            // Пока палец не ушёл дальше тач-слопа, перемотку не начинаем — это может быть тап.
            if (drag == null) {
                travelled += (c.position - c.previousPosition).getDistance()
                if (travelled <= viewConfiguration.touchSlop) continue
            }
            c.consume()
            drag = ringPart(c.position, size.width, size.height)
            onDrag(drag)
        }
        // For example, 0.5 × 120000 ms seeks to 60000.
        drag?.let { NowPlaying.seekTo((it * s.durationMs).toLong()) }
    } finally {
        // This also runs when the coroutine is cancelled mid-drag.
        onDrag(null)
    }
}
