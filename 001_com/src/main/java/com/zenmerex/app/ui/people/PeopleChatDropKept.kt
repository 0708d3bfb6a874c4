package com.zenmerex.app.ui.people

import com.zenmerex.app.ui.chat.Dictator

/** Ссылка на [dropKept] с захваченными dictator, kept и ui. */
internal fun dropKeptAction(
    dictator: Dictator,
    kept: KeptVoice?,
    ui: PeopleChatUi,
): () -> Unit = {
    dropKept(dictator, kept, ui)
}
