package com.zenmerex.app.ui.people

import com.zenmerex.app.ui.chat.ChatRegistry

/** Ссылка на [startVoice] с захваченными ui, recorder и registry. */
internal fun startVoiceAction(
    ui: PeopleChatUi,
    recorder: PeopleRecorder,
    registry: ChatRegistry,
): () -> Unit = {
    startVoice(ui, recorder, registry)
}
