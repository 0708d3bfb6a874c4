package com.zenmerex.app.ui

import androidx.compose.runtime.Stable
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

/**
 * Осязательные нажатия.
 *
 * Настройка вибрации проверяется один раз, в одном месте.
 */
@Stable
class Haptics(
    private val feedback: HapticFeedback,
    private val on: () -> Boolean,
) {
    /** Лёгкий клик: нажали кнопку, отметили пункт. */
    fun tap() = play(HapticFeedbackType.VirtualKey)

    /** Щелчок переключателя. */
    fun tick() = play(HapticFeedbackType.SegmentTick)

    /** Жест пошёл. */
    fun start() = play(HapticFeedbackType.LongPress)

    /** Щелчок замка, встал на место. */
    fun lock() = play(HapticFeedbackType.GestureThresholdActivate)

    /** Отказ. */
    fun cancel() = play(HapticFeedbackType.Reject)

    /**
     * on is called on every play, not cached, so toggling the setting takes effect on the next
     * call without rebuilding Haptics.
     */
    private fun play(type: HapticFeedbackType) {
        if (on()) feedback.performHapticFeedback(type)
    }
}
