package com.zenmerex.app.ui.settings

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.MachineVoices

/**
 * Compose state backing the "My voice" settings section: the selected machine, its voice
 * status and account, the last error, and a counter bumped to trigger a reload.
 */
@Stable
class MyVoiceState {
    var machine by mutableStateOf<String?>(null)
    var status by mutableStateOf<MachineVoices.Status?>(null)
    var account by mutableStateOf<MachineVoices.Account?>(null)
    var error by mutableStateOf<String?>(null)
    /**
     * Only changes to this count matter; incrementing it asks for a reload, and the number itself
     * carries no meaning.
     */
    var reload by mutableStateOf(0)

    /** Erases the voice on [machine]; the status it answers with replaces the shown one. */
    suspend fun forgetMachine(client: HappierClient, machine: String) {
        status = MachineVoices.forget(client, machine)
    }
}
