package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.update.NodeModules
import com.zenmerex.app.ui.people.PeopleRecorder
import com.zenmerex.app.ui.video.RecordTrouble
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
