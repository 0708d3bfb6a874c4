/*
 * Composable body for the voice-sample screen: it finds the hosting Activity, builds a recorder on
 * it and keeps local state for the error, the checked value and the recording mode. Machine voices
 * come from a shared flow. The local begin helper resets that state before starting the recorder.
 * Sample details appear only once loaded voices carry a sample.
 */
package com.zenmerex.app.ui.settings

import android.content.ContextWrapper
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.MessageTime
import com.zenmerex.app.core.text.ruPlural
import com.zenmerex.app.core.voice.MachineVoices
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.InfoRow
import com.zenmerex.app.ui.PillButton
import com.zenmerex.app.ui.people.PeopleRecorder

/** «Мой голос»: запись образца голоса и сведения о нём. */
@Composable
private fun MyVoiceBody() {
    val base = LocalContext.current
    // Walks the ContextWrapper chain to the first Activity and falls back to the original context
    // if none is found. It is keyed on base, so it reruns when the context changes.
    val host = remember(base) {
        var b = base
        while (b is ContextWrapper) {
            if (b is android.app.Activity) return@remember b
            b = b.baseContext
        }
        base
    }
    // Created once and kept across recompositions, bound to the host found above.
    val recorder = remember { PeopleRecorder(host) }
    val voicesData = remember { mutableStateOf<MachineVoices?>(null) }
    val machines by MachineVoices.machines.collectAsState()
    val busy by remember { mutableStateOf<String?>(null) }
    var checked by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var recording by remember { mutableStateOf(Recording.Idle) }

    // Clears the error and checked values before setting the mode, so a new attempt shows no stale
    // result. Starting the recorder comes last.
    fun begin(r: Recording) {
        error = null
        checked = ""
        recording = r
        recorder.start()
    }

    Group {
    }

    val voices = voicesData.value
    val s = voices?.sample
    // A non-null sample means voices was loaded, so its account is read without a null check.
    if (s != null) {
        val account = voices.account
        Group {
        }
    }
}
