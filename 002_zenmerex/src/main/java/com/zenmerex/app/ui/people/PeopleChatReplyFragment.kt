/*
 * Turns a chosen text fragment of one message into a reply. The reference is built from the
 * message's contents, members, peer name and name lookups, gets the fragment as its quoted text,
 * and goes to peopleChatContentReply with the scope, reply-to state and focus requester.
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

private class PeopleChatReplyFragment(
    private val m: People.Message,
    private val messageContents: SessionMessageContents,
    private val members: List<People.Member>,
    private val peerName: String,
    private val me: State<People.Profile?>,
    private val names: State<Map<String, String>>,
    private val scope: CoroutineScope,
    private val replyTo: MutableState<ReplyRef?>,
    private val field: FocusRequester,
) : (String) -> Unit {
    override fun invoke(fragment: String) {
        val ref = peopleChatContentRefOf(messageContents, members, peerName, me, names, m)
            .copy(quoted = Replies.excerpt(fragment).ifBlank { fragment.trim().take(300) })
        peopleChatContentReply(scope, replyTo, field, ref)
    }
}
