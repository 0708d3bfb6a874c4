package com.zenmerex.app.notify

import com.zenmerex.app.core.people.Mentions
import com.zenmerex.app.core.people.People

// A session's message addressed to YOU: your login must be mentioned, or the message must
// REPLY to a message of yours. A reply to one of your messages in this window counts; a reply
// to any other message in this window does not. A reply to a message NOT in this window is
// resolved by fetching its target, which then has to resolve as yours through people.messages.
internal suspend fun AgentEventWatcher.isAddressedToMe(
    m: People.Message,
    login: String?,
    logins: List<String>,
    mine: List<People.Message>,
    messages: List<People.Message>,
    sessionId: String,
    people: People,
    me: People.Profile,
): Boolean {
    if (login != null && Mentions.mentions(m.text, login, logins)) return true
    val replyTo = m.replyTo ?: return false
    fun isThis(r: People.Message) =
        (replyTo.id != null && r.id == replyTo.id) || (replyTo.localId != null && r.localId == replyTo.localId)
    // Your own messages are checked before the whole window, so a reply to yours wins.
    if (mine.any(::isThis)) return true
    // The target is in this window but not yours, so stop without fetching.
    if (messages.any(::isThis)) return false
    // A null result from the lookup means not addressed to you.
    val kept = askedAgain { answeredRow(sessionId, replyTo) } ?: return false
    // Only the first converted row counts, and mine must be exactly true.
    return people.messages(listOf(kept), me.id).firstOrNull()?.mine == true
}
