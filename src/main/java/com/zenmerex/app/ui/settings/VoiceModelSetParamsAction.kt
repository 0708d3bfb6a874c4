/*
 * Sends the JSON parameter object v for model m to the machine identified by machineId through
 * MachineTts and returns the reported status.
 */
package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.MachineTts
import kotlinx.serialization.json.JsonObject

class VoiceModelSetParamsAction(
    private val tts: MachineTts,
    private val client: HappierClient,
    private val machineId: String,
    private val m: String,
    private val v: JsonObject,
) {
    suspend operator fun invoke(): MachineTts.Status {
        // The reset flag is left at its default, while VoiceModelResetParamsAction passes true.
        return tts.setModelParams(client, machineId, m, v)
    }
}
