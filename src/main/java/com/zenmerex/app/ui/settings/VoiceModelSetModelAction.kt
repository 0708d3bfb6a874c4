/*
 * Asks MachineTts to select m as the voice model on the machine identified by machineId, over the
 * client, and returns the reported status.
 */
package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.MachineTts

class VoiceModelSetModelAction(
    private val tts: MachineTts,
    private val client: HappierClient,
    private val machineId: String,
    private val m: String,
) {
    suspend operator fun invoke(): MachineTts.Status {
        return tts.setModel(client, machineId, m)
    }
}
