/*
 * Parses a pasted payload into a friend card held in Compose state, or reports that it is not a
 * friend request.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.people.FriendInvite

/** Разобрать присланный текст в карточку друга. */
internal fun addFriendConsider(
    card: MutableState<FriendInvite.Card?>,
    problem: MutableState<String?>,
    payload: String,
) {
    val parsed = FriendInvite.parse(payload)
    if (parsed != null) {
        problem.value = null
        card.value = parsed
    } else {
        problem.value = "Это не заявка в дружбе"
    }
}
