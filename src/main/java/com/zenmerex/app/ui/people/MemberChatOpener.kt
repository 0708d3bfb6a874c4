/*
 * Looks up the person's chat id, then dismisses and opens that chat; any failure skips both.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient

/** Resolves the person's chat and opens it. */
internal suspend fun openMemberChat(
    client: HappierClient,
    person: People.Person,
    onDismiss: () -> Unit,
    onOpenChat: (String) -> Unit,
    busy: MutableState<Boolean>,
) {
    runCatching { client.peopleChat(person) }
        .onSuccess { id -> onDismiss(); onOpenChat(id) }
    // Reached after success and failure alike, so busy is reset either way.
    busy.value = false
}
