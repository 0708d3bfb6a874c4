/*
 * A no-argument callback that starts editing one message. It passes the message to startEdit with
 * the forged id set, UI state, coroutine scope, draft text, reply target, focus requester, client
 * and session id.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.TextFieldValue

import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient

import kotlinx.coroutines.CoroutineScope

/**
 * Starts editing this message.
 */
internal class EditAction(
    private val m: People.Message,
    private val forged: Set<String>,
    private val ui: PeopleChatUi,
    private val scope: CoroutineScope,
    private val draft: MutableState<TextFieldValue>,
    private val replyTo: MutableState<ReplyRef?>,
    private val field: FocusRequester,
    private val client: HappierClient,
    private val sessionId: String,
) : () -> Unit {
    override fun invoke() {
        // Each call uses the same captured message and session id, and this class itself makes no
        // check against the forged set.
        startEdit(forged, ui, scope, draft, replyTo, field, client, sessionId, m)
    }
}
