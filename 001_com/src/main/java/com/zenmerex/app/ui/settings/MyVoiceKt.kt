package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AlertDialog
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Hint
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.people.rememberPeopleRecorder
import com.zenmerex.app.ui.video.RecordTrouble
import kotlinx.coroutines.delay

// Body of the "my voice" settings screen: the voice status of the selected
// computer, recording, the "only me" switch and the dialog for forgetting the voice.
@Composable
private fun MyVoiceBody(client: HappierClient, prefs: AppPrefs?, voice: MyVoiceState) {
    val machine = voice.machine
    val status = voice.status
    val scope = rememberCoroutineScope()
    // Holds the text of the operation in progress, shown as a hint; null means nothing is running.
    val busy = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val recording = remember { mutableStateOf<Recording?>(null) }
    val checked = remember { mutableStateOf<String?>(null) }
    val askForget = remember { mutableStateOf(false) }
    // Without prefs the setting defaults to on.
    val talkOnlyMe = remember { mutableStateOf(prefs?.talkOnlyMe() ?: true) }
    val recorder = rememberPeopleRecorder { trouble: RecordTrouble -> error.value = trouble.message }
    DisposableEffect(recorder) {
        // Cancels only a recording still in progress when the recorder leaves composition, so the
        // microphone is not left running after the screen closes; an idle recorder is left alone.
        onDispose { if (recording.value != null) recorder.cancel() }
    }
    val level = remember { mutableFloatStateOf(0f) }
    val elapsedMs = remember { mutableLongStateOf(0L) }
    // While recording, poll the microphone level and the elapsed time.
    LaunchedEffect(recording.value) {
        // The effect restarts whenever recording changes, and the loop ends once it becomes null.
        // Polling every 80 ms gives about 12 updates per second.
        while (recording.value != null) {
            level.floatValue = recorder.level()
            elapsedMs.longValue = recorder.elapsedMs()
            delay(80)
        }
    }
    val account = voice.account
    val machines = client.machines.collectAsState()
    voice.error?.let { Notice(it) }
    // Shown only while loading: neither a status nor an error has arrived yet.
    if (status == null && voice.error == null) {
        Hint(
            text = "Проверяю компьютер…",
            modifier = Modifier.padding(top = 8.dp),
        )
    }
    // A voice already recorded on another computer is shown only while there is
    // no sample here and nothing is being recorded.
    val elsewhereSample =
        account?.sample?.takeIf { status != null && status.sample == null && recording.value == null }
    if (elsewhereSample != null) {
        Hint(
            text = if (status?.ready == true) {
                "Ваш голос записан на компьютере «${machineNamed(machines, elsewhereSample.by)}» — " +
                    "сюда он дойдёт сам за несколько минут. Ждать не обязательно: можно записать его и здесь."
            } else {
                "Ваш голос уже записан на компьютере «${machineNamed(machines, elsewhereSample.by)}» — " +
                    "когда модуль «Голоса» будет здесь, голос дойдёт сюда сам."
            },
            modifier = Modifier.padding(top = 8.dp),
        )
    }
    // The voices module is offered while the computer is not ready for voices yet.
    if (machine != null && status != null && !status.ready) {
        // Bumps the reload counter on the shared voice state, so the status comes back through
        // voice rather than being fetched here.
        VoicesModule(
            client = client,
            machineId = machine,
            onMade = { voice.reload += 1 },
        )
    }
    if (status?.ready == true) {
        val rec = recording.value
        // An active recording takes priority over both the start cards and the sample summary, so
        // re-recording replaces whatever was shown.
        if (rec != null) {
            Group(
                header = if (rec == Recording.Check) "Скажите любую фразу" else "Прочитайте вслух",
            ) {
                RecordingPanel(
                    kind = rec,
                    level = level.floatValue,
                    elapsedMs = elapsedMs.longValue,
                    recorder = recorder,
                    machineId = machine,
                    scope = scope,
                    client = client,
                    voice = voice,
                    recording = recording,
                    error = error,
                    checked = checked,
                    busy = busy,
                )
            }
        } else if (status.sample == null) {
            Group {
                StartCaptureCards(
                    recorder = recorder,
                    busy = busy,
                    checked = checked,
                    error = error,
                    recording = recording,
                )
            }
        } else {
            // A sample exists: show it, the progress and check results, then the actions on it.
            val sample = status.sample
            Group {
                SampleSummary(
                    sample = sample,
                    account = account,
                    machines = machines,
                )
            }
            busy.value?.let { Hint(text = it, modifier = Modifier.padding(top = 8.dp)) }
            checked.value?.let { Hint(text = it, modifier = Modifier.padding(top = 8.dp)) }
            Group {
                ActionRow(
                    label = "Переделать полностью",
                    hint = "Если вас с голосом перепутали — сотрите и запишите заново.",
                    onClick = { askForget.value = true },
                )
            }
        }
        // The sample branch above already shows the busy hint, so it is repeated here only for the
        // start-cards state, never twice.
        if (recording.value == null && status.sample == null) {
            busy.value?.let { Hint(text = it, modifier = Modifier.padding(top = 8.dp)) }
        }
    }
    // Errors from recording and forgetting are shown even when the computer is not ready.
    error.value?.let { Notice(text = it, error = true) }
    // The switch is offered only when prefs exist, because its change is stored there.
    if (prefs != null) {
        Group {
            SwitchRow(
                label = "Слушать только меня",
                hint = "Ассистент будет реагировать на ключевое слово только когда говорите вы.",
                checked = status?.sample != null,
                onChanged = { on ->
                    talkOnlyMe.value = on
                    prefs.setTalkOnlyMe(on)
                },
            )
        }
    }
    // Confirming closes the dialog first. Forgetting runs only when a computer is selected;
    // otherwise the dialog just closes.
    if (askForget.value) {
        AlertDialog(
            onDismissRequest = { askForget.value = false },
            title = { Text("Стереть голос и начать заново?") },
            text = {
                Text(
                    "Если человек ошибся — исчезнет только его сходство, по которому голос " +
                        "переводился на текст. Образец останется на диске для аудита и проверки " +
                        "любых действий по голосу (хранится ~182 ночи), и сам вы сможете вернуть " +
                        "с ним сходство в любой момент — перезаписав его отдельно вне этой " +
                        "панели. Дальше можно записать голос заново.",
                )
            },
            confirmButton = {
                TextButton(onClick = { askForget.value = false; machine?.let { forget(scope, client, it, voice, busy, error) } }) { Text("Стереть") }
            },
            dismissButton = {
                TextButton(onClick = { askForget.value = false }) { Text("Не трогать") }
            },
            dismissOnClickOutside = true,
        )
    }
}
