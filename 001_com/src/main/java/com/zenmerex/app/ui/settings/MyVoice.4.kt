package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.MachineVoices
import com.zenmerex.app.ui.people.PeopleRecorder
import kotlinx.coroutines.launch

// Declared elsewhere in this package:
//   private fun setBusy(busyDelegate: MutableState<String?>, s: String?)
//   private fun beginRecording(recorder: PeopleRecorder, r: Recording, recordingDelegate: MutableState<Recording?>): Unit
private fun myVoiceBodyAct(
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
    myVoiceBodyAct(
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

private fun myVoiceBodyBegin(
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
private fun myVoiceBodyNamed(machinesDelegate: androidx.compose.runtime.State<Map<String, com.zenmerex.app.core.model.MachineInfo>>, id: String): String =
    machinesDelegate.value[id]?.host ?: "другой компьютер"
