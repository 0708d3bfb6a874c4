package com.zenmerex.app.ui.people

import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient

/**
 * Серверная блокировка контакта: после успеха уходит с экрана,
 * при ошибке показывает её в шторке.
 */
internal suspend fun blockPeerAndLeave(
    client: HappierClient,
    peer: People.Member,
    peerName: String,
    onBack: () -> Unit,
    onMenu: () -> Unit,
    sheetUi: PeopleChatSheetUi,
) {
    // The block request sends both the peer id and the display name. The chat closes only after
    // success, otherwise the sheet shows the error.
    runCatching { client.blockPerson(peer.id, peerName) }
        .onSuccess {
            leavePeopleChat(onBack, onMenu)
        }
        .onFailure { sheetUi.setActionError(ErrorText.of(it, "Не получилось")) }
}
