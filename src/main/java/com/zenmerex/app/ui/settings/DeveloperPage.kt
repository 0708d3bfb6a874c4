/*
 * Renders a developer settings screen with three groups: a switch and view picker for memory-trace
 * settings kept in server-side account settings, a per-day usefulness list built from memory
 * votes, and an action that hides the developer menu. Switch and picker changes go through save.
 * Save sets an optimistic pending value, which the screen shows instead of the server-derived
 * trace until the write finishes, then clears it. While a write is pending the switch and the hide
 * action are disabled, and a failed write shows as an error line under the first group.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.MemoryTraces
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.ActionRow
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.InfoRow
import com.zenmerex.app.ui.Option
import com.zenmerex.app.ui.PickerRow
import com.zenmerex.app.ui.RowDivider
import com.zenmerex.app.ui.SwitchRow
import com.zenmerex.app.ui.TextBlock

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ── Для разработчика ─────────────────────────────────────────────────────

/** Сколько дней истории полезности показываем. */
private const val DAYS_SHOWN = 30

/**
 * Для разработчика: настройки трассировки работы памяти (хранятся в настройках аккаунта на сервере),
 * доля полезных находок по дням и скрытие меню разработчика.
 */
@Composable
fun DeveloperPage(prefs: AppPrefs, client: HappierClient, onHidden: () -> Unit) {
    // Collected as state, so trace is recomputed each time the client emits new account settings.
    val accountSettings by client.accountSettings.collectAsState()
    val trace = MemoryTraces.settingsOf(accountSettings)
    // Ожидаемое значение: мгновенный отклик тумблеру, без дёргания от старого accountSettings,
    // пока сервер ещё не подтвердил. Ошибка - честным текстом ниже.
    val pending = remember { mutableStateOf<MemoryTraces.Settings?>(null) }
    val failed = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Pending wins over trace. For example, turning the switch on while the server still reports
    // off shows on at once; after pending is cleared, the screen falls back to trace.
    val shown = pending.value ?: trace
    Group(
        title = "Работа памяти",
        note =
            "«Вспомнилось» и проверки памяти видны в чатах ассистентов всегда. Здесь — " +
                "подробности к ним: оценки находок с 👍/👎, отсечённое и что память подала при " +
                "запуске и после сжатия. Видите их только вы, ассистенту они не уходят. " +
                "Включено на всех ваших устройствах.",
    ) {
        // Disabled while a save is in flight, so a second toggle cannot start an overlapping
        // write.
        SwitchRow("Показать работу памяти", "Подробности в чатах ассистентов", shown.on, enabled = pending.value == null) {
            save(scope, pending, failed, client, shown.copy(on = it))
        }
        // The view picker only appears while tracing is shown as on, including an optimistic on.
        if (shown.on) {
            RowDivider()
            PickerRow(
                label = "Что показывать",
                options = MemoryTraces.View.entries.map { Option(it, it.title, it.subtitle) },
                selected = shown.view,
            ) { save(scope, pending, failed, client, shown.copy(view = it)) }
        }
    }

    // The message stays until the next save call clears it.
    failed.value?.let {
        AppText(
            text = "Не сохранилось: $it",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    // Доля полезности по дням.
    val votes by client.memoryVotes.items.collectAsState()
    // Подгружаем оценки; ошибка загрузки странице не мешает.
    LaunchedEffect(Unit) { runCatching { client.memoryVotes.load() } }
    // Keyed on votes, so the daily shares are recomputed only when the votes map changes.
    val days = remember(votes) { MemoryTraces.dailyShare(votes.values.map { it.item }) }

    Group(
        title = "Полезность находок",
        note = "По вашим 👍 и 👎 под находками, по дням, когда память их подала.",
    ) {
        if (days.isEmpty()) {
            TextBlock(
                "Оценок пока нет. Отметьте находки в пузырях «Работа памяти» — " +
                    "здесь появится доля полезных по дням.",
            )
        } else {
            // Keeps the first 30 entries in the order dailyShare returns them, with a divider
            // before every row except the first.
            days.take(DAYS_SHOWN).forEachIndexed { i, d ->
                if (i > 0) RowDivider()
                InfoRow(MemoryTraces.dayLabel(d.day), MemoryTraces.shareText(d))
            }
        }
    }

    Group(
        note =
            "Работа памяти при этом выключится. Открыть меню снова — семь нажатий на номер " +
                "версии в «О приложении».",
    ) {
        // When tracing is on, hiding runs as the success callback of a save that turns tracing
        // off. If that write fails, the menu stays and the error is shown. When tracing is off,
        // the menu hides at once. The check uses trace, not shown.
        ActionRow(
            "Скрыть меню разработчика",
            enabled = pending.value == null,
            onClick = {
                val hide = { prefs.developerMenu = false; onHidden() }
                if (trace.on) save(scope, pending, failed, client, trace.copy(on = false), hide) else hide()
            },
        )
    }
}

/**
 * Sets pending and clears the old error synchronously before launching, so the next recomposition
 * already shows the new value.
 */
private fun save(scope: CoroutineScope, pending: MutableState<MemoryTraces.Settings?>, failed: MutableState<String?>, client: HappierClient, next: MemoryTraces.Settings, then: () -> Unit = {}) {
    pending.value = next
    failed.value = null
    scope.launch {
        // The then callback runs only on success. A failure message comes from ErrorText, with a
        // fallback text for when no connection is reported.
        runCatching { client.setMemoryTrace(next) }.onSuccess { then() }
            .onFailure { e -> failed.value = ErrorText.of(e, "нет связи с сервером") }
        // Cleared after either outcome, which re-enables the switch and the hide action.
        pending.value = null
    }
}
