/*
 * Passes a voice model removal to the controller and returns its status Result unchanged.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.voice.MachineTts

suspend fun removeVoiceModel(controller: ChatController, m: String): Result<MachineTts.Status> {
    return controller.removeVoiceModel(m)
}
