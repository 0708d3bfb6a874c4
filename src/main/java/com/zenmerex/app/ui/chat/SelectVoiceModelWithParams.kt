/*
 * Sets the voice model with a JSON parameter object, leaving out the third argument that the
 * forced variant passes as true.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.voice.MachineTts

import kotlinx.serialization.json.JsonObject

suspend fun selectVoiceModelWithParams(
    controller: ChatController,
    m: String,
    v: JsonObject,
): Result<MachineTts.Status> {
    return controller.setVoiceModelParams(m, v)
}
