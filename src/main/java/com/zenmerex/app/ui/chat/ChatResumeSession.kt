/*
 * Resumes the current session through the client and reports the result to the controller as a
 * message. A null session returns without doing anything.
 */
package com.zenmerex.app.ui.chat

import java.util.concurrent.CancellationException

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

internal class ChatResumeSession(
    private val session: SessionInfo?,
    private val client: HappierClient,
    private val controller: ChatController,
) : suspend () -> Unit {
    override suspend fun invoke(): Unit {
        val id = session?.id ?: return Unit
        try {
            client.resumeSession(id)
            controller.emit("Чат возобновлён")
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            controller.emit(ErrorText.of(e, "Не удалось продолжить чат"))
        }
        return Unit
    }
}
