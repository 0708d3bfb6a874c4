/*
 * Asks MachineVoices to forget a voice by id and stores the returned status in the voice state.
 */
package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.MachineVoices

private suspend fun forgetMyVoice(voice: MyVoiceState, client: HappierClient, id: String) {
    voice.status = MachineVoices.forget(client, id)
}
