/*
 * Reads an agent reply aloud through a Speaker on the computer that speechNode picks for the
 * voice. The permitted callback is checked before and after that suspending pick, and the request
 * is dropped if the chat has moved to another session meanwhile. With no computer picked, a
 * dictation notice is raised instead; otherwise the per-session preferences go to speak, and
 * status updates are shown by launches on scope.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.voice.Speaker
import com.zenmerex.app.core.voice.SpeechNodes

import kotlinx.coroutines.launch

/** Reads an agent reply aloud on the computer picked for the voice, as long
 *  as speaking is still permitted and the chat is still on [sessionId].
 */
internal suspend fun ChatController.speakGuardedBody(
    permitted: () -> Boolean,
    sessionId: String?,
    item: ChatItem.AgentText,
    speaker: Speaker,
    owner: Any?,
) {
    if (!permitted()) return

    val pick = speechNode(SpeechNodes.Kind.Voice)
    // speechNode suspends, so permission or the current session may have changed while it ran.
    if (!permitted() || this.sessionId.value != sessionId) return

    val machineId = pick.machineId
    if (machineId == null) {
        AppLog.w("Voice", "speak: no computer for the voice (${pick.note})")
        dictator.notice(Dictation.Unavailable(
            pick.note ?: "Выберите компьютер для чата: ответы читает он.",
        ))
        return
    }

    // Falls back to the raw id when the client's machine map has no entry; the value is only used
    // in the log line.
    val host = client.machines.value[machineId]?.host ?: machineId
    val tag = pick.note?.let { " ($it)" }.orEmpty()
    AppLog.i("Voice", "speak: voice on $host$tag")
    pick.note?.let { emit(it) }

    // Preferences are read only with a session id; without one, read-all is false, stress is true,
    // and voice and seed are null.
    speaker.speak(
        client,
        machineId,
        item.key,
        item.text,
        sessionId?.let { prefs.ttsVoice(it) },
        sessionId?.let { prefs.ttsReadAll(it) } ?: false,
        sessionId?.let { prefs.ttsSeed(it) },
        sessionId?.let { prefs.ttsStress(it) } ?: true,
        { status -> scope.launch { showVoice(machineId, status) } },
        { emit(it) },
        sessionId,
        owner,
    )
}
