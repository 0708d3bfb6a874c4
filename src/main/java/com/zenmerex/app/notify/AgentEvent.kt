package com.zenmerex.app.notify

import com.zenmerex.app.core.model.QuestionSummary
import com.zenmerex.app.core.model.SessionInfo

/**
 * An event from an agent session, tagged with the [session] it belongs to.
 */
sealed interface AgentEvent {
    /**
     * Every subtype must override this, including Issue and ReadElsewhere, which carry nothing
     * else. So code holding any AgentEvent can read its session without a when over the cases.
     * Because the interface is sealed, new subtypes can only be declared in this package and
     * module, and each one must supply this property.
     */
    val session: SessionInfo

    /** A tool request waiting for an answer. */
    data class Request(
        override val session: SessionInfo,
        val requestId: String,
        val tool: String,
        val described: Pair<String, String>,
    ) : AgentEvent {
        /** True when [tool] is a question prompt. */
        fun isQuestion() = QuestionSummary.isTool(tool)
    }

    /** The request [requestId] was answered. */
    data class Resolved(override val session: SessionInfo, val requestId: String) : AgentEvent

    /** Something went wrong in the session. */
    data class Issue(override val session: SessionInfo) : AgentEvent

    /** The turn finished, possibly [failed]. */
    data class Done(
        override val session: SessionInfo,
        val failed: Boolean,
        val more: Boolean = false,
        val caughtUp: Boolean = false,
    ) : AgentEvent

    /** A message arrived in the session. */
    data class Message(override val session: SessionInfo, val caughtUp: Boolean = false) : AgentEvent

    /** The request [requestId] is held for [sender], with a [preview] of its content. */
    data class PeerHold(
        override val session: SessionInfo,
        val requestId: String,
        val sender: String,
        val preview: String,
    ) : AgentEvent

    /** The session was read somewhere else. */
    data class ReadElsewhere(override val session: SessionInfo) : AgentEvent

    /** The notifications with [keys] went away; [left] holds the remaining lines. */
    data class Gone(override val session: SessionInfo, val keys: Set<String>, val left: List<NotificationThreads.Line>) : AgentEvent

    /** The lines of the notification [key] changed to [lines]. */
    data class Edited(override val session: SessionInfo, val key: String, val lines: List<NotificationThreads.Line>) : AgentEvent
}
