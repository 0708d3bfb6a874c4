package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.inbox.InboxFeed
import com.zenmerex.app.core.inbox.InboxModel
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.UnreadCounter
import com.zenmerex.app.notify.NotifyPolicy

/**
 * Why an assistant might be asking for the owner.
 *
 * Derived from the inbox: an open decision, a message held back for approval, a failure, a fresh
 * unread. When computed, a held message beats a question beats a failure beats something new.
 */
enum class PresenceAttention(val label: String) {
    Question("В чате есть вопрос"),
    HeldMessage("Нужно решение по сообщению"),
    Failure("В чате есть ошибка"),
    New("Есть новое · посмотреть"),
    ;

    companion object {
        fun of(
            assistants: List<Assistants.Assistant>,
            sessions: Map<String, SessionInfo>,
            feed: List<InboxFeed.Item>,
            counts: Map<String, Int>,
            policy: NotifyPolicy,
            now: Long,
        ): Map<String, PresenceAttention> {
            // Decisions, failures and waiting notes all come from the inbox model.
            val inbox = InboxModel.build(
                sessions = sessions, feed = feed, now = now,
                unreadCounts = counts,
            )
            // Sessions the inbox lists as waiting count as New even with no unread messages.
            val waiting = inbox.assistants.map { it.sessionId }.toSet()
            // If two decisions share an id, associateBy keeps the last.
            val decisions = inbox.decisions.associateBy { it.id }
            val failing = inbox.failures.map { it.session.id }.toSet()
            // Assistants with no attention are left out of the map rather than mapped to null; a
            // duplicate session id keeps the last entry.
            return assistants.mapNotNull { a ->
                val id = a.session.id
                // Muted sessions never ask for attention.
                if (policy.muted(id)) return@mapNotNull null
                val attn = when {
                    // A decision holding messages becomes HeldMessage, one without becomes
                    // Question; the == true covers sessions with no decision.
                    decisions[id]?.let { d -> InboxModel.heldMessages(d).isNotEmpty() } == true ->
                        HeldMessage
                    id in decisions -> Question
                    id in failing -> Failure
                    UnreadCounter.unread(a.session, counts) || id in waiting -> New
                    else -> return@mapNotNull null
                }
                id to attn
            }.toMap()
        }
    }
}
