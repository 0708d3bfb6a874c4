/*
 * Asks the client for the chat with a person and passes the returned string to the caller's
 * onOpenChat callback.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient

/** Открыть чат с другом и отдать результат наверх. */
internal suspend fun addFriendOpenChat(
    client: HappierClient,
    person: People.Person,
    onOpenChat: (String) -> Unit,
    problem: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // The callback runs inside runCatching, so an exception it throws also lands in problem.
    runCatching { onOpenChat(client.peopleChat(person)) }
        .onFailure { problem.value = it.let { e -> ErrorText.of(e, "Чат не открылся") } }
    // Cleared on both success and failure.
    busy.value = false
}
