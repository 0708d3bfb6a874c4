/*
 * Switches the voice model through the controller and returns its status Result unchanged.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.voice.MachineTts

suspend fun selectVoiceModel(controller: ChatController, m: String): Result<MachineTts.Status> {
    return controller.setVoiceModel(m)
}
