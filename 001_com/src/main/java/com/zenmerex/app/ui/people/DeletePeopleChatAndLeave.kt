package com.zenmerex.app.ui.people

import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

/**
 * Серверное удаление чата собеседника/группы: после успеха уходит с экрана,
 * при ошибке показывает её в шторке.
 */
internal suspend fun deletePeopleChatAndLeave(
    client: HappierClient,
    sessionId: String,
    onBack: () -> Unit,
    onMenu: () -> Unit,
    sheetUi: PeopleChatSheetUi,
) {
    // Leave the screen only after the server confirms. A failure keeps the user here with the
    // error in the sheet.
    runCatching { client.deletePeopleChat(sessionId) }
        .onSuccess {
            leavePeopleChat(onBack, onMenu)
        }
        .onFailure { sheetUi.setActionError(ErrorText.of(it, "Не получилось")) }
}
