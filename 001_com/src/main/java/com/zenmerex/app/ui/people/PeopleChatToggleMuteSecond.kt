package com.zenmerex.app.ui.people

import com.zenmerex.app.core.sync.HappierClient

import kotlinx.coroutines.CoroutineScope

/** Ссылка на [toggleMute] для второго места вызова. */
internal fun toggleMuteSecondAction(
    ui: PeopleChatUi,
    muted: Boolean,
    scope: CoroutineScope,
    sheetUi: PeopleChatSheetUi,
    client: HappierClient,
    sessionId: String,
): () -> Unit = {
    toggleMute(ui, muted, scope, sheetUi, client, sessionId)
}
