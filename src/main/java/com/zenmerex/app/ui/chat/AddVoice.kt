/*
 * Uploads voice bytes through the controller under a title derived from the file name, selects the
 * new voice, and turns failures into error text.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.net.ErrorText

suspend fun addVoice(
    controller: ChatController,
    name: String,
    bytes: ByteArray,
    selected: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    reload: MutableIntState,
) {
    try {
        // Drops the last extension and caps at 60 chars: "clip.wav" becomes "clip"; ".wav" is
        // blank, so the fixed default title is used.
        val title = name.substringBeforeLast('.').take(60).ifBlank { "Голос" }
        val created = controller.addVoice(title, bytes)
        selected.value = created.id
    } catch (e: Throwable) {
        error.value = ErrorText.of(e, "Не удалось добавить голос")
    }
    busy.value = false
    // Always refresh, on failure too.
    reload.intValue++
}
