package com.zenmerex.app.core.model

import com.zenmerex.app.core.assistants.AssignmentNotices
import com.zenmerex.app.core.assistants.IdleNotices
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleKeys
import com.zenmerex.app.core.phone.PhoneActions
import com.zenmerex.app.core.plans.PlanNotices
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Emoji reactions on chat messages — pure helpers. A reaction is not a chat
 * message but a `zenmerex-reaction` event row.
 */
object Reactions {
    const val EVENT = "zenmerex-reaction"
    const val AGENT = "agent"
    const val USER = "user"

    /** Quick-pick reaction emojis. */
    val QUICK: List<String> = listOf("👍", "❤️", "😂", "👌", "🔥", "🙏")
    const val QUICK_DEFAULT = "❤️"

    /** Russian names of the quick emojis. */
    val QUICK_NAMES: Map<String, String> = mapOf(
        "👍" to "Нравится",
        "❤️" to "Сердце",
        "😂" to "Смешно",
        "👌" to "Хорошо",
        "🔥" to "Огонь",
        "🙏" to "Спасибо",
    )

    private const val QUOTE_CHARS = 60
    private const val LINE_MAX = 5

    /** A slash command: `/` followed by a letter or digit. */
    private val COMMAND = Regex("^/[\\p{L}\\d]")

    data class Target(
        val id: String? = null,
        val localId: String? = null,
        val seq: Long? = null,
        val text: String? = null,
    )

    fun isReaction(body: JsonElement?): Boolean =
        getStr(get(get(body, "content"), "type")) == "event" &&
            getStr(get(get(get(body, "content"), "data"), "type")) == EVENT

    /**
     * The reaction event to persist and send, authored by [by]. When
     * [signing] is given and the target has a localId, the event also carries
     * the signer key, the chat and the signature; if signing fails or is not
     * possible the event ships unsigned.
     */
    fun record(
        emoji: String?,
        target: Target,
        by: String,
        name: String?,
        id: String,
        signing: People.Signing? = null,
    ): JsonObject {
        // The signed text carries the emoji only when it is non-blank, so a null and a blank emoji
        // sign the same un-reaction. Any exception while signing leaves sig null and the event
        // goes out unsigned.
        val sig = if (signing != null && target.localId != null) runCatching {
            signing.signer.sign(
                PeopleKeys.reactionText(
                    signing.chat, signing.localId, signing.signer.key,
                    target.localId,
                    emoji?.takeIf { it.isNotBlank() },
                ),
            )
        }.getOrNull() else null

        return jsonOf(
            "role" to "agent",
            "content" to jsonOf(
                "id" to id,
                "type" to "event",
                "data" to JsonObject(buildMap {
                    put("type", JsonPrimitive(EVENT))
                    put("v", JsonPrimitive(1))
                    // A null emoji is the explicit un-reaction.
                    put("emoji", emoji?.let { JsonPrimitive(it) } ?: JsonNull)
                    put("by", JsonPrimitive(by))
                    // Absent fields are left out, whereas a null emoji is written explicitly as
                    // JsonNull.
                    if (name != null) put("name", JsonPrimitive(name))
                    put("target", JsonObject(buildMap {
                        target.id?.let { put("id", JsonPrimitive(it)) }
                        target.localId?.let { put("localId", JsonPrimitive(it)) }
                        target.seq?.let { put("seq", JsonPrimitive(it)) }
                        target.text?.let { put("text", JsonPrimitive(it)) }
                    }))
                    if (sig != null) {
                        // sig is non-null only when signing was non-null, so the assertion holds.
                        put("byKey", JsonPrimitive(signing!!.signer.key))
                        put("chat", JsonPrimitive(signing.chat))
                        put("sig", JsonPrimitive(sig))
                    }
                }),
            ),
        )
    }

    /** A user-role plain-text message, excluding local command lines. */
    fun isUserText(r: RawMessage): Boolean {
        val body = r.body ?: return false
        if (getStr(body["role"]) != "user" || getStr(get(body["content"], "type")) != "text") return false
        // Without a localId, a local command line doesn't count.
        return r.localId != null ||
            ChatNormalizer.localCommandNote(r.id, getStr(get(body["content"], "text")) ?: "") == null
    }

    /** What the user actually read — meta.displayText, else the text without its attachments block. */
    private fun shown(r: RawMessage): String =
        getStr(get(get(r.body, "meta"), "displayText"))
            ?: ChatNormalizer.stripAttachmentsBlock(getStr(get(get(r.body, "content"), "text")) ?: "")

    /**
     * For example, "  Hi\n  There " becomes "hi there".
     */
    private fun norm(s: String): String =
        s.lowercase().replace(Regex("\\s+"), " ").trim()

    /**
     * Target message id → reactions, one per author, in seq order;
     * re-reacting replaces, a blank or missing emoji removes. A target is
     * resolved by its localId, then its id, then the latest earlier candidate
     * whose shown text contains the quoted text.
     */
    fun collect(
        rows: Collection<RawMessage>,
        me: String,
        targets: (RawMessage) -> Boolean = { isUserText(it) },
        accept: (RawMessage) -> Boolean = { true },
    ): Map<String, List<Reaction>> {
        // Sorting by seq makes a later reaction override an earlier one whatever the input order.
        val allSorted = rows.sortedBy { it.seq }
        val anchors = allSorted.filter(targets)
        // When several rows share a localId, the one with the highest seq wins, because toMap
        // keeps the last entry.
        val localIdToId = allSorted.mapNotNull { r -> r.localId?.let { it to r.id } }.toMap()
        val byMsg = linkedMapOf<String, LinkedHashMap<String, Reaction>>()
        for (r in allSorted) {
            if (!isReaction(r.body) || !accept(r)) continue
            val d = get(get(r.body, "content"), "data")
            val by = getStr(get(d, "by")) ?: continue
            val t = get(d, "target")
            // The quote is normalised the same way as the candidate text. If nothing is left, the
            // quote is treated as absent.
            val text = getStr(get(t, "text"))?.let(::norm)?.ifEmpty { null }
            // Resolution order: a localId known among rows maps to that row's id; otherwise the
            // raw target id; otherwise the latest earlier anchor whose shown text contains the
            // quote, or simply the latest earlier anchor when there is no quote. A reaction that
            // resolves to nothing is dropped.
            val id = (getStr(get(t, "localId"))?.let { localIdToId[it] })
                ?: getStr(get(t, "id"))
                ?: (anchors.lastOrNull { it.seq < r.seq && (text == null || norm(shown(it)).contains(text)) }?.id
                    ?: continue)
            val row = byMsg.getOrPut(id) { linkedMapOf() }
            // Removing first also moves the author to the end of the row's order when they react
            // again. A null emoji leaves only this removal in place.
            row.remove(by) // re-reacting replaces the author's earlier reaction
            val emoji = getStr(get(d, "emoji"))
            if (emoji != null) {
                // A blank emoji keeps the removal above and adds nothing, the same as a null
                // emoji.
                val label = emoji.takeIf { it.isNotBlank() } ?: continue // blank = un-reaction
                row[by] = Reaction(label, by, getStr(get(d, "name")), by == me, r.id)
            }
        }
        // Rows emptied by un-reactions stay in byMsg until this filter drops them.
        return byMsg
            .filterValues { it.isNotEmpty() }
            .mapValues { (_, row) -> row.values.toList() }
    }

    /**
     * The agent's latest reaction emoji and the message it reacted to. null
     * when there is none, the user spoke after it, the agent already answered
     * with text after the last user line, or the emoji is blank.
     */
    fun agentAnswer(rows: Collection<RawMessage>): Pair<String, RawMessage?>? {
        val all = rows.sortedBy { it.seq }
        val lastUser = all.lastOrNull(::isUserText)
        val last = all.lastOrNull {
            isReaction(it.body) &&
                getStr(get(get(get(it.body, "content"), "data"), "by")) == AGENT
        } ?: return null
        // An agent reaction older than the last user text is stale.
        if (lastUser != null && last.seq < lastUser.seq) return null
        val tail = if (lastUser == null) all else all.filter { it.seq > lastUser.seq }
        val items = ChatNormalizer.normalize(tail)
        if (items.any { it is ChatItem.AgentText }) return null
        val emoji = getStr(get(get(get(last.body, "content"), "data"), "emoji"))
            ?.takeIf { it.isNotBlank() } ?: return null
        // The message this reaction row is collected on.
        val mineId = collect(all, USER)
            .entries.firstOrNull { (_, rs) -> rs.any { it.key == last.id } }?.key
        val on = all.find { it.id == mineId }
        return emoji to on
    }

    /** The raw event row of [agentAnswer], or null. */
    fun agentAnswerRow(rows: Collection<RawMessage>): RawMessage? {
        // This call only gates the result. The row returned is the same one agentAnswer picked as
        // its last agent reaction.
        agentAnswer(rows) ?: return null
        return rows.sortedBy { it.seq }.lastOrNull {
            isReaction(it.body) &&
                getStr(get(get(get(it.body, "content"), "data"), "by")) == AGENT
        }
    }

    /** `<emoji> на ваше сообщение «<text>»`. */
    fun line(emoji: String, on: RawMessage?): String {
        val quoted = on?.let { Replies.firstLine(Replies.excerpt(shown(it))) }?.ifBlank { null }
        return if (quoted == null) "$emoji на ваше сообщение"
        else "$emoji на ваше сообщение «${quoted.take(80)}»"
    }

    /** Trimmed first non-blank line of [text], ellipsised past [max]. */
    private fun firstLine(text: String, max: Int): String? {
        val line = text.lineSequence().map(String::trim).firstOrNull { it.isNotEmpty() } ?: return null
        // For example, with max 60 a 70-character line becomes its first 60 characters,
        // right-trimmed, plus "…".
        return if (line.length > max) line.take(max).trimEnd() + "…" else line
    }

    /** First non-blank line of the agent text in [row], shortened to [max]. */
    private fun answerQuote(row: RawMessage, max: Int): String? {
        val items = ChatNormalizer.normalize(listOf(row))
        for (it in items.filterIsInstance<ChatItem.AgentText>()) {
            // The first agent text that has a non-blank line wins. Texts with no such line are
            // skipped.
            return firstLine(it.text, max) ?: continue
        }
        return null
    }

    /** Reaction target for an agent answer row. */
    fun targetOf(answer: RawMessage): Target =
        Target(id = answer.id, seq = answer.seq, text = answerQuote(answer, 80))

    /**
     * A user text typed by the owner: not a notice, not a sourced or sent-on
     * message, not a phone action result and not a command.
     */
    fun isOwnerText(r: RawMessage): Boolean {
        if (!isUserText(r)) return false
        val meta = get(r.body, "meta")
        if (IdleNotices.parse(meta) != null || AssignmentNotices.parse(meta) != null ||
            PlanNotices.parse(meta) != null ||
            MessageSources.parse(meta, r.localId, getStr(get(get(r.body, "content"), "text")) ?: "") != null ||
            MessageSenders.parse(meta) != null ||
            PhoneActions.isResult(meta)
        ) return false
        // "  /help" counts as a command, but "/ help" and "//x" do not.
        return !isCommand(getStr(get(get(r.body, "content"), "text")) ?: "")
    }

    /**
     * Whether a reaction target is an agent answer: a known row must be a
     * non-reaction agent message; an unknown one counts unless it has a
     * localId without text.
     */
    private fun onAnswer(target: JsonElement?, byId: Map<String, RawMessage>): Boolean {
        val row = getStr(get(target, "id"))?.let(byId::get)
        if (row != null) return getStr(get(row.body, "role")) == AGENT && !isReaction(row.body)
        // An unknown target that has a localId but no quoted text is not counted as an answer.
        return getStr(get(target, "localId")) == null || getStr(get(target, "text")) != null
    }

    /** A slash command, not a chat line. */
    fun isCommand(text: String): Boolean = COMMAND.containsMatchIn(text.trimStart())

    /**
     * User reactions on agent answers since the last owner text and
     * [carriedUpTo], as one context line plus the highest seq it covers.
     * Only the newest reaction per target counts; at most [LINE_MAX] are listed.
     */
    fun pendingLine(rows: Collection<RawMessage>, carriedUpTo: Long): Pair<String, Long>? {
        val all = rows.sortedBy { it.seq }
        val lastOwner = all.lastOrNull(::isOwnerText)
        // With no owner text the floor is carriedUpTo or 0, whichever is greater, so rows with seq
        // 0 or below never count.
        val floor = maxOf(carriedUpTo, lastOwner?.seq ?: 0)
        val byId = all.associateBy { it.id }
        // Only the newest reaction per target counts.
        val kept = linkedMapOf<String, RawMessage>()
        for (r in all) {
            if (r.seq <= floor || !isReaction(r.body)) continue
            val d = get(get(r.body, "content"), "data")
            if (getStr(get(d, "by")) != USER || !onAnswer(get(d, "target"), byId)) continue
            // A target is keyed by id, else by localId. The same message referenced once by id and
            // once by localId therefore counts as two targets.
            val anchor = getStr(get(get(d, "target"), "id"))
                ?: getStr(get(get(d, "target"), "localId")) ?: continue
            kept.remove(anchor)
            kept[anchor] = r // the newest per target, moved to the end
        }
        val recent = kept.values.mapNotNull f@{ r ->
            val d = get(get(r.body, "content"), "data")
            // The newest row per target wins here, so a later un-reaction drops that target from
            // the line altogether.
            val emoji = getStr(get(d, "emoji"))?.takeIf { it.isNotBlank() } ?: return@f null
            val onText = getStr(get(get(d, "target"), "id"))?.let(byId::get)
                ?.let { answerQuote(it, QUOTE_CHARS) }
                ?: getStr(get(get(d, "target"), "text"))?.let { firstLine(it, QUOTE_CHARS) }
            val clause = if (onText == null) "$emoji на твой ответ" else "$emoji на «$onText»"
            r.seq to clause
        }.sortedBy { it.first }.takeLast(LINE_MAX)
        if (recent.isEmpty()) return null
        val line = "(пока тебя не было: ${recent.joinToString(", ") { it.second }})"
        // Passing this seq back as carriedUpTo excludes every reaction listed here next time.
        return line to recent.maxOf { it.first }
    }
}
