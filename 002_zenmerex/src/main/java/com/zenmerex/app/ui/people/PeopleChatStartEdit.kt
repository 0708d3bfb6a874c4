/*
 * Captures everything needed to start editing one message: the forged key set, UI state, scope,
 * draft text, reply-to state, focus requester, client and session id. Each call passes them
 * unchanged, with the message last, to peopleChatContentStartEdit.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.TextFieldValue
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope

private class PeopleChatStartEdit(
    private val forged: MutableSet<String>,
    private val ui: PeopleChatUi,
    private val scope: CoroutineScope,
    private val draft: MutableState<TextFieldValue>,
    private val replyTo: MutableState<ReplyRef?>,
    private val field: FocusRequester,
    private val client: HappierClient,
    private val sessionId: String,
    private val m: People.Message,
) : () -> Unit {
    override fun invoke() {
        peopleChatContentStartEdit(forged, ui, scope, draft, replyTo, field, client, sessionId, m)
    }
}
