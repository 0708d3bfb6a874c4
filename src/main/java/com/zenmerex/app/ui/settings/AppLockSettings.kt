/*
 * Draws the app-lock settings group in Compose and reads and writes the lock mode and idle minutes
 * in AppPrefs. An effect keyed on the check refreshes it and then bumps a counter, so the group
 * reads unavailable() again. An unavailability reason, or no check at all, disables the switch and
 * hides both pickers. Choosing Idle shows the idle-minutes picker.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HourglassEmpty
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.lock.AppLock
import com.zenmerex.app.core.lock.UserCheck
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.Option
import com.zenmerex.app.ui.PickerRow
import com.zenmerex.app.ui.SwitchRow

/** Варианты паузы простоя, в минутах. */
private val IDLE_MINUTES = listOf(1, 5, 15, 30, 60)

/**
 * Группа блокировки приложения: переключатель «Блокировка приложения»
 * и, когда он включён, выбор режима блокировки, а для режима простоя —
 * выбор паузы.
 *
 * Переключатель недоступен, пока [UserCheck.unavailable] сообщает причину
 * или проверки нет вовсе.
 */
@Composable
fun AppLockGroup(
    prefs: AppPrefs,
    /** null — блокировка здесь не поддерживается. */
    check: UserCheck?,
    title: String? = "Блокировка приложения",
) {
    // Обновляем проверку при входе; счётчик заставляет перечитать
    // [UserCheck.unavailable] после обновления.
    var looked by remember { mutableIntStateOf(0) }
    // Keyed on check, so the effect reruns only when a different check instance is passed. The
    // counter is bumped after refresh returns, so the next read sees the refreshed state.
    LaunchedEffect(check) {
        check?.refresh()
        looked++
    }
    // Чтение счётчика подписывает композицию на его изменения.
    looked

    // A null check is handled like an unavailable one with a fixed reason, so both cases disable
    // the switch the same way.
    val unavailable = if (check != null) check.unavailable()
    else "Здесь блокировка не работает"
    // Prefs keep the mode as an id; Mode.of turns it back into a Mode for comparisons and for the
    // picker selection.
    val mode = AppLock.Mode.of(prefs.appLockMode)
    val opens = "При запуске и при открытии из трея, когда окон ZenmeRex нет"
    val how = check?.method()

    Group(
        title = title.takeIf { it != "Блокировка приложения" },
        footer = buildString {
            // The reason takes precedence over the confirmation method, and the closing sentence
            // is appended in every case.
            if (unavailable != null) append(unavailable).append(". ")
            else if (how != null) append("Подтверждение — $how. ")
            append("Агенты продолжат работать, уведомления придут без текста.")
        },
    ) {
        // The switch shows off while the lock is unavailable, even when the stored mode is not
        // Off; the stored mode itself is left unchanged.
        val enabled = mode != AppLock.Mode.Off && unavailable == null
        SwitchRow(
            title = "Блокировка приложения",
            checked = enabled,
            icon = Icons.Outlined.Lock,
            enabled = unavailable == null,
            hue = Hue.Leaf,
        ) { on -> prefs.appLockMode = if (on) AppLock.Mode.Open.id else AppLock.Mode.Off.id
            // Turning the switch on always selects Open. Turning it off also calls unlocked() on
            // the current lock, if there is one.
            if (!on) AppLock.current?.unlocked()
        }

        if (mode != AppLock.Mode.Off && unavailable == null) {
            // The Idle subtitle includes the stored minutes, for example "after 15 мин".
            val options = listOf(
                Option(
                    value = AppLock.Mode.Open,
                    title = AppLock.Mode.Open.title,
                    subtitle = opens,
                    short = "При запуске",
                ),
                Option(
                    value = AppLock.Mode.Idle,
                    title = AppLock.Mode.Idle.title,
                    subtitle = "$opens, а также после ${prefs.appLockIdleMinutes} мин без действий в приложении",
                    short = "При запуске и простое",
                ),
            )
            PickerRow(
                label = "Блокировать",
                options = options,
                selected = mode,
                icon = Icons.Outlined.Timer,
                hue = Hue.Blue,
            ) { prefs.appLockMode = it.id }

            if (mode == AppLock.Mode.Idle) {
                // Each option's value is the minute count itself, so selection is matched by
                // number; a stored value outside IDLE_MINUTES matches no option.
                val minutes = IDLE_MINUTES.map { Option(it, "$it мин", null) }
                PickerRow(
                    label = "Простой",
                    options = minutes,
                    selected = prefs.appLockIdleMinutes,
                    icon = Icons.Outlined.HourglassEmpty,
                    hue = Hue.Violet,
                ) { prefs.appLockIdleMinutes = it }
            }
        }
    }
}
