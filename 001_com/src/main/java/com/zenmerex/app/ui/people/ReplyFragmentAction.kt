/*
 * A callback that starts a reply quoting only a selected fragment of one message. It builds the
 * reply reference for the message from its contents, members, peer name, profile and names,
 * replaces that reference's text with the fragment, then passes it to reply with the scope, reply
 * target state and focus requester.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester

import com.zenmerex.app.core.model.Replies
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.people.People

import kotlinx.coroutines.CoroutineScope

/** Reply to a quoted fragment of a specific message. */
private class ReplyFragmentAction(
    private val m: People.Message,
    private val messageContents: SessionMessageContents,
    private val members: List<People.Member>,
    private val peerName: String,
    private val me: State<People.Profile>,
    private val names: State<Map<String, String>>,
    private val scope: CoroutineScope,
    private val replyTo: MutableState<ReplyRef?>,
    private val field: FocusRequester,
) : (String) -> Unit {
    override fun invoke(fragment: String) {
        // The result of Replies.excerpt is used unless it is blank. In that case the fragment is
        // trimmed and cut to 300 characters, so a 500-character selection keeps its first 300. All
        // other fields of the reference stay as refOf built them.
        val ref = refOf(messageContents, members, peerName, me, names, m).copy(
            text = Replies.excerpt(fragment).ifBlank { fragment.trim().take(300) },
        )
        reply(scope, replyTo, field, ref)
    }
}
