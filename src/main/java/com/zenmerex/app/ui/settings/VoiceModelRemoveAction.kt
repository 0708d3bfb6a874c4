/*
 * Asks MachineTts to remove model m from the machine identified by machineId, over the client, and
 * returns the status it reports.
 */
package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.MachineTts

class VoiceModelRemoveAction(
    private val tts: MachineTts,
    private val client: HappierClient,
    private val machineId: String,
    private val m: String,
) {
    suspend operator fun invoke(): MachineTts.Status {
        return tts.removeModel(client, machineId, m)
    }
}
