/*
 * Sends a friend request from an invite card and publishes the scan outcome or error text through
 * Compose state, then clears busy.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.people.FriendInvite
import com.zenmerex.app.core.sync.HappierClient

/** Добавить друга по карточке и отметить отправленную заявку. */
internal suspend fun addFriendByCard(
    client: HappierClient,
    card: FriendInvite.Card,
    result: MutableState<HappierClient.FriendScan?>,
    problem: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    runCatching { client.addFriendByCard(card) }
        .onSuccess {
            result.value = it
            (it as? HappierClient.FriendScan.Added)?.let { added ->
                FriendRequests.of(client).sent(added.person.id)
            }
        }
        .onFailure { problem.value = it.let { e -> ErrorText.of(e, "Заявка не отправилась") } }
    // Runs after both branches, so busy drops even when the request fails.
    busy.value = false
}
