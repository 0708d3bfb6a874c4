package com.zenmerex.app.core.model

import com.zenmerex.app.core.assistants.MemoryTraces
import com.zenmerex.app.core.games.tables.TableFriends
import com.zenmerex.app.core.phone.PhoneActions
import kotlinx.serialization.json.JsonElement

// Shared rendering model for the chat thread.
sealed interface ChatItem {
    /**
     * The only member every variant must supply, so code that handles any ChatItem without a type
     * check can rely on nothing else.
     */
    val key: String

    /**
     * Data class equality covers every field, so a change in state, seq or error makes an
     * otherwise identical message compare unequal.
     */
    data class User(
        override val key: String,
        val text: String,
        val attachments: List<AttachmentRef>,
        val createdAt: Long,
        /** Delivery state of the message. */
        val state: String? = null,
        /** Client-side send id. */
        val localId: String? = null,
        val seq: Long? = null,
        val error: String? = null,
        /** Message this one replies to. */
        val replyTo: ReplyRef? = null,
        /** Origin of a forwarded message. */
        val forward: ForwardRef? = null,
        /** Whether the send is scheduled. */
        val scheduled: Boolean = false,
        /** Sender provenance. */
        val from: SenderRef? = null,
    ) : ChatItem

    /**
     * Only key, text and streaming are required; a row built with just those has createdAt 0,
     * blockIndex 0 and no options, refs or media.
     */
    data class AgentText(
        override val key: String,
        val text: String,
        /** True while the text is still streaming. */
        val streaming: Boolean,
        val options: List<String> = emptyList(),
        val refs: List<String> = emptyList(),
        val createdAt: Long = 0L,
        val rowId: String? = null,
        val seq: Long? = null,
        val blockIndex: Int = 0,
        val media: List<SessionMedia> = emptyList(),
        /** Set when a check rejected this row. */
        val rejection: Rejection? = null,
        /** Addressee provenance. */
        val to: SenderRef? = null,
    ) : ChatItem

    /** Rejection summary: the check id and its justification text. */
    data class Rejection(val checkId: String, val why: String)

    /** Model reasoning text. */
    data class Reasoning(
        override val key: String,
        val text: String,
    ) : ChatItem

    /**
     * Failure is carried by three separate flags (done, isError, interrupted), so every
     * combination of them is representable here.
     */
    data class Tool(
        override val key: String,
        val callId: String,
        val name: String,
        val title: String,
        val detail: String?,
        val input: JsonElement?,
        val output: String?,
        val isError: Boolean,
        val done: Boolean,
        /** Diff of the change, if any. */
        val diff: String? = null,
        val added: Int = 0,
        val removed: Int = 0,
        val files: List<String> = emptyList(),
        val category: ToolCategory = ToolCategory.Other,
        /** Interrupted, as opposed to failed. */
        val interrupted: Boolean = false,
        /** When the call started. */
        val at: Long = 0L,
        val seq: Long? = null,
    ) : ChatItem

    // Category of a tool call.
    enum class ToolCategory { Command, Edit, Read, Search, Web, Agent, Mcp, Other }

    /** One step of a plan. */
    data class PlanStep(val text: String, val status: String)

    /** Plan card with its steps. */
    data class Plan(
        override val key: String,
        val steps: List<PlanStep>,
    ) : ChatItem

    /**
     * Holds Tool values rather than ChatItem, so a group can contain only tool calls, never notes
     * or other cards.
     */
    data class ToolGroup(override val key: String, val tools: List<Tool>) : ChatItem

    /**
     * Holds Note values rather than ChatItem, with one title for the whole group.
     */
    data class NoteGroup(override val key: String, val notes: List<Note>, val title: String) : ChatItem

    /** Summary card of a turn: changed files, diffstat, action count and timing. */
    data class TurnSummary(
        override val key: String,
        val files: List<String>,
        val added: Int,
        val removed: Int,
        val durationMs: Long? = null,
        val actions: Int = 0,
        val startAt: Long? = null,
        val endAt: Long? = null,
    ) : ChatItem

    /** A start–end time span between turns. */
    data class TurnMark(override val key: String, val startAt: Long, val endAt: Long) : ChatItem

    /** A sub-agent run started from a tool call. */
    data class SubAgent(
        override val key: String,
        val callId: String,
        val runId: String?,
        val agentId: String?,
        val intent: String,
        val instructions: String?,
        val status: String,
        val output: String = "",
        val steps: Int = 0,
        val summary: String? = null,
        val deliverables: List<Pair<String, String?>> = emptyList(),
        val error: String? = null,
        val childSessionId: String? = null,
        val title: String? = null,
        val task: Receipts.TaskStart? = null,
        val at: Long = 0L,
    ) : ChatItem

    /** A phone-action consent card. */
    data class PhoneAction(
        override val key: String,
        val request: PhoneActions.Request,
    ) : ChatItem

    /** An in-chat game card. */
    data class GameCard(
        override val key: String,
        val gameId: String,
        val at: Long = 0L,
        /** Invitation to a game; null for a plain board card. */
        val invite: TableFriends.Invite? = null,
    ) : ChatItem

    /** A receipt card attached to a tool call. */
    data class Receipt(
        override val key: String,
        val callId: String,
        val receipt: Receipts.Receipt,
        val at: Long = 0L,
    ) : ChatItem

    /** A memory trace shown between tool cards. */
    data class MemoryTrace(
        override val key: String,
        val trace: MemoryTraces.Trace,
        val at: Long = 0L,
    ) : ChatItem

    /** Note model for service messages and bot notes. */
    data class Note(
        override val key: String,
        val text: String,
        val kind: Kind,
        val detail: String? = null,
        val source: MessageSources.Source? = null,
        val detailLabel: String? = null,
        val at: Long = 0L,
        val action: Action? = null,
        // Bot the note is addressed to; null when public.
        val target: String? = null,
        // Whether tapping the note opens the turn.
        val opensTurn: Boolean = false,
        // Cluster the note is merged into.
        val group: String? = null,
        // Chat that the OpenChat action opens.
        val actionChatId: String? = null,
    ) : ChatItem {
        /**
         * Plain enum with no fields, so values() and ordinals follow declaration order.
         */
        enum class Kind { Info, Warning, Error }
        /**
         * Each label is fixed display text tied to its constant, so changing the wording means
         * editing the enum.
         */
        enum class Action(val label: String) {
            SignIn("Войти"),
            OpenChat("Открыть чат")
        }
    }
}
