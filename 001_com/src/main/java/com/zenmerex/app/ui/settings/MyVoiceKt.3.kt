package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Hearing
import androidx.compose.material.icons.outlined.RecordVoiceOver
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.MachineVoices
import com.zenmerex.app.ui.ActionRow
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.SwitchRow
import com.zenmerex.app.ui.TextButton
import com.zenmerex.app.ui.people.PeopleRecorder
import kotlinx.coroutines.CoroutineScope

/**
 * Кнопки «Мой голос»: проверить, дозаписать на этом устройстве, записать заново
 * и забыть голос. Пока идёт действие (`busy` не пуст), кнопки неактивны.
 */
@Composable
private fun ColumnScope.MyVoiceActions(
    recorder: PeopleRecorder,
    busy: MutableState<String?>,
    checked: MutableState<String?>,
    error: MutableState<String?>,
    recording: MutableState<Recording?>,
    forgetAsk: MutableState<Boolean>,
) {
    // This single read of `busy` gates all four buttons, so any non-null label disables the whole
    // group.
    val say = busy.value
    // Each handler is rebuilt only when `recorder` changes. The three modes differ only in the
    // `Recording` value passed to `begin`.
    ActionRow(
        "Проверить", Icons.Outlined.Hearing,
        enabled = say == null,
        onClick = remember(recorder) { { begin(recorder, checked, error, recording, Recording.Check) } },
    )
    ActionRow(
        "Дозаписать на этом устройстве", Icons.Outlined.AddCircleOutline,
        subtitle = "Если говорите с ассистентом с разных устройств",
        enabled = say == null,
        onClick = remember(recorder) { { begin(recorder, checked, error, recording, Recording.Add) } },
    )
    ActionRow(
        "Записать заново", Icons.Outlined.Refresh,
        enabled = say == null,
        onClick = remember(recorder) { { begin(recorder, checked, error, recording, Recording.Sample) } },
    )
    // This only opens the confirmation. Deletion starts from `ForgetMachineButton`.
    ActionRow(
        "Забыть мой голос", Icons.Outlined.Delete, destructive = true,
        enabled = say == null,
        onClick = remember { { forgetAsk.value = true } },
    )
}

/** «Слушать только мой голос» — переключатель, который сохраняется в настройках. */
@Composable
private fun ColumnScope.MyVoiceOnlyMe(
    status: MachineVoices.Status?,
    prefs: AppPrefs,
    onlyMe: MutableState<Boolean>,
) {
    val subtitle = when {
        // A null status counts as "no voice recorded yet".
        status?.sample == null -> "Работает, когда голос записан"
        else -> "В разговоре и диктовке — без чужих голосов"
    }
    // The switch stays usable even without a sample; only the subtitle changes.
    SwitchRow(
        title = "Слушать только мой голос",
        subtitle = subtitle,
        checked = onlyMe.value,
        leading = Icons.Outlined.RecordVoiceOver,
        accent = Hue.Green,
        onCheckedChange = remember(prefs) {
            { given: Boolean -> onlyMe.value = given; prefs.talkOnlyMe = given }
        },
    )
}

/** Подтверждение удаления: закрывает окошко и, если машина известна, запускает удаление. */
@Composable
private fun ForgetMachineButton(
    machine: String?,
    scope: CoroutineScope,
    voice: MyVoiceState,
    client: HappierClient,
    forgetAsk: MutableState<Boolean>,
    busy: MutableState<String?>,
    error: MutableState<String?>,
) {
    // Keyed on the plain values that can change. The state holders are read through `.value` when
    // tapped, so they are left out of the keys.
    val onClick = remember(machine, scope, voice, client) {
        {
            // The dialog closes on every tap, even when the machine is unknown; in that case
            // nothing is deleted.
            forgetAsk.value = false
            if (machine != null) act(scope, busy, error, "Удаляю…") {
                voice.forgetMachine(client, machine)
            }
        }
    }
    TextButton(onClick) { Text("Удалить") }
}

@Composable
private fun CancelForgetButton(forgetAsk: MutableState<Boolean>) {
    val onClick = remember { { forgetAsk.value = false } }
    TextButton(onClick) { Text("Отмена") }
}

/** Запрос к модулю голосов на машине `machine`; ответ и отказ обрабатывает `call`. */
private fun voicesModuleRequest(
    client: HappierClient,
    machine: String,
    scope: CoroutineScope,
    refused: MutableState<String?>,
    poll: MutableState<Int>,
) {
    call(scope, refused, poll) { client.voicesModule(machine) }
}
