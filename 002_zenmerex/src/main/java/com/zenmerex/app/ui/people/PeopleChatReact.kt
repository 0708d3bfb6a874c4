/*
 * Binds a scope, client, session id and one message into a function that takes a string. Each call
 * forwards them, with that string, to peopleChatContentReact.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope

private class PeopleChatReact(
    private val scope: CoroutineScope,
    private val client: HappierClient,
    private val sessionId: String,
    private val m: People.Message,
) : (String) -> Unit {
    override fun invoke(it: String) {
        peopleChatContentReact(scope, client, sessionId, m, it)
    }
}
