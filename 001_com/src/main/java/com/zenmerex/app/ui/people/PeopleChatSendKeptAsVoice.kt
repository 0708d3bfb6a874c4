package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.ui.chat.Dictator

/** Ссылка на [sendKeptAsVoice]: отправить сохранённую запись как голосовое. */
internal fun sendKeptAsVoiceAction(
    dictator: Dictator,
    kept: KeptVoice?,
    ui: PeopleChatUi,
    sessionId: String,
    outbox: PeopleOutbox,
    replyTo: MutableState<ReplyRef?>,
): () -> Unit = {
    sendKeptAsVoice(dictator, kept, ui, sessionId, outbox, replyTo)
}
