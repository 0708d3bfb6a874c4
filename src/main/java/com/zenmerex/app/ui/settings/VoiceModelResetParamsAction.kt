/*
 * Asks MachineTts to restore model m's parameters on the machine identified by machineId, over the
 * client, and returns the status it reports.
 */
package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.MachineTts

/**
 * All inputs are fixed at construction, so invoke takes no arguments and can be rerun.
 */
class VoiceModelResetParamsAction(
    private val tts: MachineTts,
    private val client: HappierClient,
    private val machineId: String,
    private val m: String,
) {
    suspend operator fun invoke(): MachineTts.Status {
        // No parameters, with the reset flag set.
        return tts.setModelParams(client, machineId, m, null, true)
    }
}
