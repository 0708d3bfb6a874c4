/*
 * Sets the voice model with a null parameter object and true as the third argument.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.voice.MachineTts

suspend fun selectVoiceModelForced(controller: ChatController, m: String): Result<MachineTts.Status> {
    return controller.setVoiceModelParams(m, null, true)
}
