package com.zenmerex.app.ui

import androidx.compose.runtime.Stable
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import com.zenmerex.app.ui.theme.LocalDisplayPrefs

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

@Composable
fun rememberHaptics(): Haptics {
    // A new feedback instance makes a new Haptics, and through it a new lambda in withTap and
    // withTick.
    val feedback = LocalHapticFeedback.current
    // Настройка читается в момент нажатия, а не в момент сборки.
    val on = rememberUpdatedState(LocalDisplayPrefs.current.haptics)
    // Пересобирается только при смене [feedback]; лямбда всегда читает свежий [on].
    return remember(feedback) { Haptics(feedback) { on.value } }
}

/**
 * Собирает обработчик, который и дёргает вибрацию, и вызывает [onClick].
 *
 * [onClick] идёт через [rememberUpdatedState]: так результат запоминается целиком и не
 * пересоздаётся на каждую рекомпозицию.
 */
@Composable
fun withTap(onClick: () -> Unit): () -> Unit {
    val haptics = rememberHaptics()
    val click = rememberUpdatedState(onClick)
    // Keyed only on haptics, so the lambda survives recompositions while click.value still runs
    // the latest onClick.
    return remember(haptics) { { haptics.tap(); click.value() } }
}

/** То же для [withTap], только короткий тик. */
@Composable
fun withTick(onClick: () -> Unit): () -> Unit {
    val haptics = rememberHaptics()
    val click = rememberUpdatedState(onClick)
    return remember(haptics) { { haptics.tick(); click.value() } }
}

/** [withTap] и [withTick], вызванные на самом обработчике. */
@Composable
@JvmName("withTapOn")
fun (() -> Unit).withTap(): () -> Unit = withTap(this)

@Composable
@JvmName("withTickOn")
fun (() -> Unit).withTick(): () -> Unit = withTick(this)

/**
 * [clickable], который ещё и дрожит на нажатие.
 *
 * Именно `composed`, а не готовый модификатор: вибрации нужен [Haptics], а он берётся из дерева
 * композиции — из [androidx.compose.ui.platform.LocalHapticFeedback] — это `@Composable`, и звать
 * его из обычной цепочки модификаторов нельзя.
 */
fun Modifier.tapClickable(
    enabled: Boolean = true,
    onClickLabel: String? = null,
    // Второе имя [onClickLabel].
    label: String? = null,
    onClick: () -> Unit,
): Modifier = composed {
    // With enabled false, clickable never calls the handler, so there is no vibration either.
    // Role.Button lets accessibility services announce it as a button.
    clickable(
        enabled = enabled,
        onClickLabel = onClickLabel ?: label,
        role = Role.Button,
        onClick = withTap(onClick),
    )
}
