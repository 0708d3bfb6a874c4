package com.zenmerex.app.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.MachineVoices
import com.zenmerex.app.core.voice.SpeechNodeFinder
import com.zenmerex.app.core.voice.SpeechNodes
import com.zenmerex.app.ui.AdaptiveSheet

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
        MyVoiceBody(client, prefs, voice, remember { mutableStateOf(false) })
    }
}
