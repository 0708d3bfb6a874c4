package com.zenmerex.app.ui.people

/** Ссылка на [cancelVoice] с захваченными recorder и sheetUi. */
internal fun cancelVoiceAction(
    recorder: PeopleRecorder,
    sheetUi: PeopleChatSheetUi,
): () -> Unit = {
    cancelVoice(recorder, sheetUi)
}
