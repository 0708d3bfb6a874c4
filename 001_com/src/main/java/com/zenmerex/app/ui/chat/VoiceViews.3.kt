package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.voice.MachineTts
import com.zenmerex.app.ui.AppText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private suspend fun recheck(
    controller: ChatController, status: MutableState<MachineTts.Status>, error: MutableState<String?>,
    busy: MutableState<Boolean>, reload: MutableIntState,
) {
    probeVoice(controller, status, error)
    busy.value = false
    // Bumped last, so anything keyed on it re-reads only after status and busy have settled.
    reload.intValue++
}

private suspend fun applyPicked(
    controller: ChatController, picked: String, c: MachineTts.Cards,
    status: MutableState<MachineTts.Status>, cards: MutableState<MachineTts.Cards>,
    error: MutableState<String?>, busy: MutableState<Boolean>, reload: MutableIntState,
) {
    // Uses the downloaded list from the cards snapshot taken at pick time, not the current value
    // of cards.
    val msg = applySelectedVoice(controller, picked, c.downloaded, cards)
    probeVoice(controller, status, error)
    // Set after the probe so a message from applying the voice is not replaced by whatever the
    // probe writes to the error.
    if (msg != null) error.value = msg
    busy.value = false
    reload.intValue++
}

@Composable
private fun ColumnScope.VoiceSheetBody(controller: ChatController, platform: ChatPlatform) {
    AppText("Голос ответов", Modifier.padding(horizontal = 24.dp), style = MaterialTheme.typography.titleLarge)
    // weight with fill = false lets the list shrink to its content yet stay within the sheet,
    // scrolling when taller.
    Column(
        Modifier.weight(1f, false).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        VoiceContent(controller = controller, platform = platform)
    }
}

/** Marks the sheet busy, clears the error and re-reads the voice status in the background. */
private fun onRecheck(
    scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>,
    controller: ChatController, status: MutableState<MachineTts.Status>,
    reload: MutableIntState,
) {
    // Set before launching, so the sheet shows busy and drops the old error at once.
    busy.value = true
    error.value = null
    scope.launch { recheck(controller, status, error, busy, reload) }
}

/** Marks the sheet busy, clears the error and applies the picked voice in the background. */
private fun onPickVoice(
    scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>,
    controller: ChatController, c: MachineTts.Cards, status: MutableState<MachineTts.Status>,
    cards: MutableState<MachineTts.Cards>, reload: MutableIntState, picked: String,
) {
    busy.value = true
    error.value = null
    scope.launch { applyPicked(controller, picked, c, status, cards, error, busy, reload) }
}
