/*
 * A callback that receives a reaction string and sends it for one message in one session through
 * react, using the captured scope and client.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient

import kotlinx.coroutines.CoroutineScope

/** Reacts to the message with the chosen reaction. */
private class ReactAction(
    private val m: People.Message,
    private val scope: CoroutineScope,
    private val client: HappierClient,
    private val sessionId: String,
) : (String) -> Unit {
    override fun invoke(it: String) {
        react(scope, client, sessionId, m, it)
    }
}
