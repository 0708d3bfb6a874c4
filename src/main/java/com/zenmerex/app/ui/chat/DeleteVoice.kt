/*
 * Deletes a voice through the controller, records any failure as error text, then clears the busy
 * state and bumps the reload counter.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.voice.MachineTts

suspend fun deleteVoice(
    controller: ChatController,
    v: MachineTts.Voice,
    error: MutableState<String?>,
    selected: MutableState<String>,
    busy: MutableState<Boolean>,
    reload: MutableIntState,
) {
    try {
        controller.removeVoice(v.id)
    } catch (e: Throwable) {
        error.value = ErrorText.of(e)
    }
    // Runs even when removal failed, so the selection never keeps pointing at the deleted voice's
    // id.
    if (selected.value == v.id) selected.value = "default"
    busy.value = false
    // Refresh the list even on failure.
    reload.intValue++
}
