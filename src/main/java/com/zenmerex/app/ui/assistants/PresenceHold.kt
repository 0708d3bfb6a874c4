package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput

/** Callbacks for a long press: start and end of the hold. */
class PresenceHold(
    val onStart: () -> Boolean,
    val onEnd: () -> Unit,
) {
    /**
     * Being const, this value is inlined wherever it is used.
     */
    companion object {
        /** Long-press duration in milliseconds. */
        const val HOLD_MS = 400L
    }
}

/**
 * Удержание: нажатие, продержанное 400 мс без отрыва и без сдвига дальше touchSlop,
 * вызывает `hold.onStart()`. Если он вернул `true`, все события до отпускания
 * поглощаются, а в конце вызывается `hold.onEnd()`. Нажатие ПКМ удержание не запускает.
 * `null` — модификатор ничего не добавляет.
 */
fun Modifier.presenceHold(hold: PresenceHold?): Modifier =
    if (hold == null) this
    else pointerInput(hold) {
        awaitEachGesture {
            // requireUnconsumed = false lets the hold start even when a child has already consumed
            // the down event.
            val down = awaitFirstDown(requireUnconsumed = false)
            // ПКМ не считается удержанием.
            if (currentEvent.buttons.isSecondaryPressed) return@awaitEachGesture
            // `true` — палец отпущен или ушёл дальше слопа раньше 400 мс;
            // `null` — таймаут истёк, а нажатие всё ещё на месте.
            val moved = withTimeoutOrNull(400) {
                while (true) {
                    // The Initial pass sees each event before children do, so a lift or a move is
                    // noticed even if a child consumes it.
                    val ev = awaitPointerEvent(PointerEventPass.Initial)
                    val c = ev.changes.firstOrNull { it.id == down.id }
                    if (c == null || !c.pressed ||
                        (c.position - down.position).getDistance() > viewConfiguration.touchSlop
                    ) return@withTimeoutOrNull true
                }
                // The loop only exits by returning true or by timing out; this false just gives
                // the lambda its type.
                @Suppress("UNREACHABLE_CODE") false
            }
            if (moved != null) return@awaitEachGesture
            if (!hold.onStart()) return@awaitEachGesture
            try {
                // Поглощаем всё, пока не отпущены все указатели.
                while (true) {
                    val ev = awaitPointerEvent(PointerEventPass.Initial)
                    ev.changes.forEach { it.consume() }
                    // The hold ends only once every pointer is up, not just the first finger.
                    if (ev.changes.none { it.pressed }) break
                }
            } finally {
                // This also runs when the gesture is cancelled, for example when a new hold key
                // restarts pointerInput, so onEnd always pairs with a successful onStart.
                hold.onEnd()
            }
        }
    }
