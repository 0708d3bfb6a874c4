package com.zenmerex.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.RecordVoiceOver
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.NavRow
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.voice.MachineVoices
import com.zenmerex.app.core.voice.SpeechNodeFinder
import com.zenmerex.app.core.voice.SpeechNodes
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.people.PeopleRecorder
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.update.NodeModules
import com.zenmerex.app.ui.video.RecordTrouble
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.rememberCoroutineScope
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.ItemRow
import com.zenmerex.app.ui.Notice
import kotlinx.coroutines.delay
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import com.zenmerex.app.ui.AlertDialog
import com.zenmerex.app.ui.Hint
import com.zenmerex.app.ui.people.rememberPeopleRecorder
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import com.zenmerex.app.ui.ButtonKind
import com.zenmerex.app.ui.ButtonSize
import com.zenmerex.app.ui.LimitBar
import com.zenmerex.app.ui.PillButton
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Hearing
import androidx.compose.material.icons.outlined.Refresh
import com.zenmerex.app.ui.ActionRow
import com.zenmerex.app.ui.SwitchRow
import androidx.compose.material.icons.outlined.Mic
import com.zenmerex.app.core.model.MessageTime
import com.zenmerex.app.core.text.ruPlural
import com.zenmerex.app.ui.InfoRow

/** Self-serve voice enrollment — the “Мой голос” settings row + its sheet. */

private const val MIN_SAMPLE_MS = 15000L

/** Settings row showing whether the user's voice is recorded; opens the sheet on tap. */
@Composable
fun MyVoiceRow(client: HappierClient, prefs: AppPrefs) {
    // Plain remember rather than rememberSaveable, so an open sheet closes again after the
    // activity is recreated.
    var open by remember { mutableStateOf(false) }
    val voice = rememberMyVoice(client, open)
    // While voice.status is still null, the row gets no status text at all instead of showing "Не
    // записан".
    NavRow(
        "Мой голос",
        "Ассистент слушает только вас",
        Icons.Outlined.RecordVoiceOver,
        voice.status?.let {
            // Recorded if either the machine status or the account holds a sample.
            if (it.sample == null && voice.account?.sample == null) "Не записан" else "Записан"
        },
        Hue.Green,
    ) { open = true }
    // The sheet is composed only while open is true; its dismiss callback clears the flag.
    if (open) {
        MyVoiceSheet(client, prefs, voice) { open = false }
    }
}

/**
 * "What the hub remembers about this account's voice" — the voice status of one machine and the
 * account's sample.
 *
 * It looks at one machine: the given [machine], or, when [pick] is set, the speech-recognition
 * machine that the finder picks.
 */
@Composable
fun rememberMyVoice(client: HappierClient, refresh: Any? = null,
                    machine: String? = null, pick: Boolean = true): MyVoiceState {
    val finder = remember(client) { SpeechNodeFinder(client) }
    // The hub's account settings; a change to them reloads the status.
    val settings by client.accountSettings.collectAsState()
    val state = remember(client) { MyVoiceState() }
    // Any key change cancels the running load and starts over, so a stale result never overwrites
    // a newer one.
    LaunchedEffect(settings, state.reload, refresh, machine, pick) {
        // An explicit machine always wins; the finder is asked only when none is given and picking
        // is on.
        val chosen = machine ?: if (pick) finder.pick(SpeechNodes.Kind.Stt, null).machineId else null
        state.machine = chosen
        if (chosen == null) {
            // Without picking, having no machine is not an error — there is simply nothing whose
            // memory to look at.
            state.status = null
            state.error = if (pick) "Нет компьютера для распознавания речи — выберите его выше" else null
            return@LaunchedEffect
        }
        runCatching { MachineVoices.status(client, chosen) }
            .onSuccess { state.status = it; state.error = null }
            .onFailure { state.status = null; state.error = it.message }
    }

    // The account's sample belongs to the hub, not to a machine; it is fetched again whenever the
    // status changes.
    val status = state.status
    // Keyed on the status object, so it reruns after each successful or failed load, but not when
    // the status stays null.
    LaunchedEffect(status) {
        // A failure here only logs and clears the sample; the status error is left untouched.
        state.account = runCatching { MachineVoices.account(client) }
            .onFailure { AppLog.w("Voices", "the account's sample: ${it.message}") }
            .getOrNull()
    }
    return state
}

/** "My voice" — [rememberMyVoice] in an [AdaptiveSheet]. */
@Composable
fun MyVoiceSheet(client: HappierClient, prefs: AppPrefs? = null,
                 voice: MyVoiceState, onDismiss: () -> Unit) {
    AdaptiveSheet(onDismiss) {
        MyVoiceBody(client, prefs, voice)
    }
}

private fun setBusy(busyDelegate: MutableState<String?>, s: String?) {
    busyDelegate.value = s
}

// Starts the recorder and, when the recording took, marks it current.
private fun beginRecording(recorder: PeopleRecorder, r: Recording, recordingDelegate: MutableState<Recording?>) {
    recorder.start()
    if (recorder.recording) recordingDelegate.value = r
}

private fun act(
    scope: kotlinx.coroutines.CoroutineScope,
    busyDelegate: androidx.compose.runtime.MutableState<String?>,
    errorDelegate: androidx.compose.runtime.MutableState<String?>,
    label: String,
    work: suspend () -> Unit,
) {
    // Busy shows and the old error is cleared before the coroutine starts.
    setBusy(busyDelegate, label); errorDelegate.value = null
    scope.launch {
        try { work() }
        catch (e: Throwable) { errorDelegate.value = e.message ?: "Не получилось" }
        // Busy is cleared whether work finishes or throws, because the catch takes every
        // Throwable.
        setBusy(busyDelegate, null)
    }
}

private fun myVoiceBodyFinish(
    recorder: PeopleRecorder,
    machine: String?,
    recordingDelegate: androidx.compose.runtime.MutableState<Recording?>,
    errorDelegate: androidx.compose.runtime.MutableState<String?>,
    client: HappierClient,
    voice: MyVoiceState,
    checkedDelegate: androidx.compose.runtime.MutableState<String?>,
    scope: kotlinx.coroutines.CoroutineScope,
    busyDelegate: androidx.compose.runtime.MutableState<String?>,
    r: Recording,
) {
    // Recording state is cleared before stop(), so the screen leaves recording mode even when
    // nothing was captured.
    recordingDelegate.value = null
    val wav = recorder.stop()
    if (wav == null) { errorDelegate.value = "Ничего не записалось"; return }
    // No computer — nothing to teach or check: drop the sample.
    val id = machine
    if (id == null) { wav.delete(); return }
    act(
        scope,
        busyDelegate,
        errorDelegate,
        if (r == Recording.Check) "Сравниваю…" else "Запоминаю голос…",
    ) {
        // The sample file is deleted even when reading it throws; that failure then shows through
        // the error state.
        val bytes = try { wav.readBytes() } finally { wav.delete() }
        if (r == Recording.Check) {
            // Compare the sample against the stored voice and show the result line.
            checkedDelegate.value = MachineVoices.checkLine(MachineVoices.check(client, id, bytes))
        } else {
            // The last flag is true only for Recording.Add.
            voice.status = MachineVoices.enroll(client, id, bytes, r == Recording.Add)
        }
    }
}

private fun begin(
    recorder: PeopleRecorder,
    checkedDelegate: androidx.compose.runtime.MutableState<String?>,
    errorDelegate: androidx.compose.runtime.MutableState<String?>,
    recordingDelegate: androidx.compose.runtime.MutableState<Recording?>,
    r: Recording,
) {
    // Drop the previous check result and error so they don't linger during a new recording.
    checkedDelegate.value = null; errorDelegate.value = null
    recorder.withMicrophone {
        beginRecording(recorder, r, recordingDelegate)
    }
}

/**
 * Unknown id or missing host falls back to the generic name.
 */
private fun machineNamed(machinesDelegate: androidx.compose.runtime.State<Map<String, com.zenmerex.app.core.model.MachineInfo>>, id: String): String =
    machinesDelegate.value[id]?.host ?: "другой компьютер"

// Erases the voice on [machine] in the background, showing "Удаляю…" meanwhile.
private fun forget(
    scope: CoroutineScope,
    client: HappierClient,
    machine: String,
    voice: MyVoiceState,
    busy: MutableState<String?>,
    error: MutableState<String?>,
) = act(scope, busy, error, "Удаляю…") { voice.forgetMachine(client, machine) }

// Runs a voices-module request in the background: clears the previous refusal,
// records the error of a failed status and bumps the poll counter so the module
// state is re-read.
private fun voicesModuleCall(
    scope: CoroutineScope,
    refused: MutableState<String?>,
    poll: MutableState<Int>,
    work: suspend () -> NodeModules.Status,
) {
    // The old refusal is cleared before the request starts, so it disappears at once rather than
    // when the new result arrives.
    refused.value = null
    scope.launch {
        (work() as? NodeModules.Status.Failed)?.let { refused.value = it.error }
        // The counter is bumped after success and failure alike, so the module state is re-read
        // either way. It only runs once the request has returned.
        poll.value = poll.value + 1
    }
}

// Scrollable content of the "My voice" sheet: title, explanation and the body.
@Composable
private fun ColumnScope.MyVoiceSheetContent(
    client: HappierClient,
    prefs: AppPrefs,
    voice: MyVoiceState,
) {
    // weight with fill = false lets the column shrink to its content but never grow past the space
    // left in the sheet. The scroll is applied before the padding, so the padding scrolls together
    // with the text.
    Column(
        modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Мой голос", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(horizontal = 4.dp))
        Text(
            "Компьютер запомнит ваш голос, и ассистент будет слушать только вас: в разговоре и в диктовке голоса телевизора, радио и людей рядом не попадут в текст. Фразу, где нет вашего голоса, он покажет бледной с кнопкой «Это я». Голос хранится на ваших компьютерах: записанный на одном, он сам дойдёт до остальных — зашифрованным, сервер его не прочитает.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(4.dp),
        )
        MyVoiceBody(client, prefs, voice)
    }
}

// Reports a microphone that could not be opened.
private fun micTroubleHandler(error: MutableState<String?>): (RecordTrouble) -> Unit = {
    error.value = "Микрофон недоступен: разрешите приложению доступ к нему или закончите разговор, который его занял"
}

// Releases the recorder when the body leaves the composition.
private fun DisposableEffectScope.stopRecorderOnDispose(
    recorder: PeopleRecorder,
    recording: MutableState<Recording?>,
): DisposableEffectResult = onDispose {
    recorder.stop()
    // The take is dropped after the recorder stops, so no finished recording outlives the body.
    recording.value = null
}

// Hands a finished take to the body's finish step.
private fun finishRecordingAction(r: Recording, finish: (Recording) -> Unit): () -> Unit = { finish(r) }

// Строка модуля «Голоса» на узле: пока модуль не прочитан — статус проверки, иначе его строки
// с действиями установки и обновления.
@Composable
private fun VoicesModule(client: HappierClient, machine: String, onReady: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Null means the module has not been read yet, and the status row is shown. Keying on machine
    // resets every field when another machine is chosen.
    var mod by remember(machine) { mutableStateOf<NodeModules.Module?>(null) }
    var why by remember(machine) { mutableStateOf<String?>(null) }
    var refused by remember(machine) { mutableStateOf<String?>(null) }
    var poll by remember(machine) { mutableStateOf(0) }
    val platform = client.machines.collectAsState().value[machine]?.platform

    // Bumping poll restarts this effect and fetches the status again. This is how both the
    // two-second poll and a finished install cause a re-read.
    LaunchedEffect(machine, poll) {
        when (val s = NodeModules.status(client, machine)) {
            NodeModules.Status.OldNode -> {
                why = "Этот компьютер ещё не умеет узнавать голос — обновите ZenmeRex на нём"
            }
            is NodeModules.Status.Offline -> { why = "Компьютер не на связи" }
            is NodeModules.Status.Failed -> { why = s.error }
            is NodeModules.Status.Ok -> {
                val m = s.modules.firstOrNull { it.id == "voices" }
                mod = m
                // A reachable machine without a "voices" module gets the same message as an old
                // node.
                why = if (m == null) "Этот компьютер ещё не умеет узнавать голос — обновите ZenmeRex на нём" else null
                if (m == null) return@LaunchedEffect
                // This runs on every status read that finds the module installed and idle,
                // including after a reinstall, so onReady can be called more than once.
                if (m.installed && m.state == NodeModules.State.Idle) {
                    onReady(); return@LaunchedEffect
                }
                // Only Downloading and Checking schedule another read.
                if (m.state == NodeModules.State.Downloading || m.state == NodeModules.State.Checking) {
                    delay(2000)
                    poll += 1
                }
            }
        }
    }

    // Запускает действие над модулем на узле и после него перечитывает статус.
    fun call(work: suspend () -> NodeModules.Status) {
        scope.launch {
            // Cleared before each attempt so an earlier message does not outlive a retry.
            refused = null
            // A failure is kept as its message instead of being thrown, so a failed install or
            // update still goes on to the status re-read.
            runCatching { work() }.onFailure { refused = it.message }
            // Bumped after every action, whether it succeeded or failed.
            poll++
        }
    }

    Group {
        // Copied to a local because a delegated state property cannot be smart-cast after the null
        // check.
        val m = mod
        if (m != null) {
            ModuleRows(
                m,
                { call { NodeModules.install(client, machine, MachineVoices.MODULE) } },
                { call { NodeModules.cancel(client, machine, MachineVoices.MODULE) } },
                {},
                platform,
                true,
            )
        } else {
            ItemRow(
                "\u041c\u043e\u0434\u0443\u043b\u044c \u00ab\u0413\u043e\u043b\u043e\u0441\u0430\u00bb",
                why ?: "\u041f\u0440\u043e\u0432\u0435\u0440\u044f\u044e\u2026",
                Icons.Outlined.RecordVoiceOver,
                hue = Hue.Green,
            )
        }
    }
    // A refused command takes precedence over the status message once a module has been read.
    if (mod != null) {
        (refused ?: why)?.let { Notice(it, true) }
    }
}

@Composable
private fun MyVoiceBody(recorder: PeopleRecorder) {
    var recording by remember { mutableStateOf<Recording?>(null) }

    // Запускает диктофон и, если запись пошла, отмечает её текущей.
    fun begin(r: Recording) {
        val start = {
            recorder.start()
            if (recorder.recording) {
                // If the start did not take, the previous recording stays current.
                recording = r
            }
        }
        start()
    }
}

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
    val recorder = rememberPeopleRecorder(micTroubleHandler(error))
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
            machine = machine,
            onReady = { voice.reload += 1 },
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
                RecordingControls(
                    recording = rec,
                    level = level,
                    elapsed = elapsedMs,
                    recorder = recorder,
                    machine = machine,
                    scope = scope,
                    client = client,
                    voice = voice,
                    recordingState = recording,
                    errorState = error,
                    checkedState = checked,
                    busyState = busy,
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
                checked = talkOnlyMe.value,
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

// Recording panel: phrases to read, input level, elapsed time with cancel and done
// buttons, and a hint until enough audio has been recorded.
@Composable
private fun ColumnScope.RecordingControls(recording: Recording?, level: MutableFloatState, elapsed: MutableLongState, recorder: PeopleRecorder, machine: String?, scope: CoroutineScope, client: HappierClient, voice: MyVoiceState, recordingState: MutableState<Recording?>, errorState: MutableState<String?>, checkedState: MutableState<String?>, busyState: MutableState<String?>) {
    // Check mode shows no phrases to read, and the hint below is skipped too.
    if (recording != Recording.Check) {
        MachineVoices.PHRASES.forEachIndexed { i, p ->
            Text(
                "${i + 1}. $p",
                Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }
    // The level is clamped to 0..1 before drawing, so out-of-range readings fill the bar to the
    // edge.
    LimitBar(
        level.floatValue.coerceIn(0f, 1f),
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)
    )
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Formats milliseconds as m:ss. For example, 75000 ms shows "1:15". Minutes are not
        // capped, so 3725000 ms shows "62:05".
        Text(
            "${elapsed.longValue / 60000}:${(elapsed.longValue / 1000 % 60).toString().padStart(2, '0')}",
            Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium
        )
        PillButton(
            "Отмена",
            remember(recorder) {
                {
                    // Cancels the recorder, then clears the recording state.
                    recorder.cancel()
                    recordingState.value = null
                }
            },
            kind = ButtonKind.Secondary,
            size = ButtonSize.Small
        )
        // In Check mode Done is always enabled; otherwise it unlocks after 15000 ms of recording.
        // The lambda is re-keyed on recording because it passes that value to myVoiceBodyFinish.
        PillButton(
            "Готово",
            remember(recorder, machine, scope, client, voice, recording) {
                {
                    recording?.let { myVoiceBodyFinish(recorder, machine, recordingState, errorState, client, voice, checkedState, scope, busyState, it) }
                }
            },
            size = ButtonSize.Small,
            enabled = recording == Recording.Check || elapsed.longValue >= 15000L
        )
    }
    if (recording != Recording.Check) {
        // Uses the same 15000 ms threshold as the Done button, so the hint disappears when Done
        // becomes enabled.
        if (elapsed.longValue < 15000L) {
            Hint(
                "Читайте спокойно, как обычно говорите — нужно около 20 секунд",
                Modifier.padding(horizontal = 16.dp, vertical = 6.dp)
            )
        }
    }
}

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
            { given: Boolean -> onlyMe.value = given; prefs.setTalkOnlyMe(given) }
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
    voicesModuleCall(scope, refused, poll) { NodeModules.status(client, machine) }
}

// Start card while no voice is recorded: what to do, and the button that starts the recording.
@Composable
private fun StartCaptureCards(
    recorder: PeopleRecorder,
    busy: MutableState<String?>,
    checked: MutableState<String?>,
    error: MutableState<String?>,
    recording: MutableState<Recording?>,
) {
    val busy = busy.value
    fun begin(r: Recording) = com.zenmerex.app.ui.settings.begin(recorder, checked, error, recording, r)
        Text(
            "Прочитайте вслух шесть коротких предложений — это займёт около 20 секунд. Лучше записывать на том устройстве, с которого вы разговариваете с ассистентом.",
            modifier = Modifier.padding(16.dp),
            style = MaterialTheme.typography.bodyMedium
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 14.dp)
        ) {
            // While busy is non-null, its text replaces the label and the button is disabled.
            PillButton(
                busy ?: "Записать голос",
                { begin(Recording.Sample) },
                icon = Icons.Outlined.Mic,
                enabled = busy == null
            )
        }
}

// What is known about the recorded voice: when, how much speech, the computers holding it and
// the phrases added from conversations.
@Composable
private fun SampleSummary(
    sample: MachineVoices.Sample,
    account: MachineVoices.Account?,
    machines: androidx.compose.runtime.State<Map<String, com.zenmerex.app.core.model.MachineInfo>>,
) {
    val s = sample
    val machines = machines.value
            InfoRow("Записан", MessageTime.dayLabel(s.at))
            InfoRow("Речи в образце", "${s.seconds} с")
            // Имена неотозванных компьютеров, на которых есть образец.
            account?.on
                ?.mapNotNull { id -> machines[id]?.takeIf { !it.revoked }?.host }
                ?.sorted()
                ?.takeIf { it.isNotEmpty() }
                ?.let { names ->
                    InfoRow(
                        if (names.size == 1) "Есть на компьютере" else "Есть на компьютерах",
                        names.joinToString(", ")
                    )
                }
            // The row is hidden when nothing was added. The three ruPlural forms are for one, few
            // and many, e.g. 1 фраза, 3 фразы, 5 фраз.
            if (s.added > 0) {
                InfoRow(
                    "Добавлено из разговора",
                    "${s.added} ${ruPlural(s.added, "фраза", "фразы", "фраз")}"
                )
            }
}
