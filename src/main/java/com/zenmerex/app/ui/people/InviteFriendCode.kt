/*
 * Creates an invite code through the client and, on success, switches withCode on and stores a
 * card carrying that code and its expiry in cardState.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.people.FriendInvite
import com.zenmerex.app.core.sync.HappierClient

/** Создать код приглашения и вписать его со сроком в карточку. */
internal suspend fun inviteFriendCode(
    client: HappierClient,
    card: FriendInvite.Card,
    withCode: MutableState<Boolean>,
    cardState: MutableState<FriendInvite.Card>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching { client.createInvite("QR «Пригласить друга»") }
        .onSuccess {
            withCode.value = true
            // The pair's first element becomes invite and the second becomes expiresAt; the copy
            // is made from the card argument, not from cardState's current value.
            cardState.value = card.copy(invite = it.first, expiresAt = it.second)
        }
        .onFailure { error.value = it.let { e -> ErrorText.of(e, "код не создан") } }
    busy.value = false
}
