package com.zenmerex.app.core.people

import com.zenmerex.app.core.games.tables.TableFriends
import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.Reactions
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.str
import kotlinx.serialization.json.JsonObject

class People {

    /** One chat-room line. */
    data class Message(
        val id: String,
        val seq: Long,
        val localId: String?,
        val fromId: String?,
        val fromName: String?,
        val text: String,
        val at: Long,
        val mine: Boolean,
        val replyTo: ReplyRef? = null,
        // Attached files; the body text is their caption.
        val files: List<PeopleFiles.Ref> = emptyList(),
        // True for a row whose own content couldn't be read: its bubble text
        // is hidden (see `caption`).
        val placeholder: Boolean = false,
        // Signature trust of the row; gates editing and the edited badge.
        val trust: PeopleKeys.Trust = PeopleKeys.Trust.Unsigned,
        // Set when this row was forwarded.
        val forwardedFrom: String? = null,
        // When the message was edited. Null = never edited.
        val editedAt: Long? = null,
        // System notice payload, if this row is one.
        val notice: JsonObject? = null,
        // A decoded table invite, if this row carries one.
        val tableInvite: TableFriends.Invite? = null,
    ) {
        // Empty for placeholder rows; callers use this instead of `text`.
        val caption: String get() = if (placeholder) "" else text

        // Only own, non-forwarded, verified rows can be edited.
        val editable: Boolean
            get() = mine && forwardedFrom == null && trust == PeopleKeys.Trust.Verified

        // The edit time, shown only for verified rows.
        val editedShown: Long? get() = if (trust == PeopleKeys.Trust.Verified) editedAt else null
    }

    /**
     * Latest line in the friend's conversation for the chat-list preview.
     * Candidates are text rows, friends' reactions to my messages, and my own
     * reactions; the newest one by seq wins. Returns null when that row is mine.
     */
    fun latestFromFriend(
        rows: Collection<RawMessage>,
        myId: String?,
        group: Boolean = false,
    ): Message? {
        val live = myId.orEmpty()
        val groupReactions = Reactions.collect(rows, live, { messages(listOf(it), null).firstOrNull() })
        val myMsgIds = messages(rows, myId).filter { it.mine }.map { it.id }.toSet()
        val allIds = rows.map { it.id }.toSet()
        // Friends' reactions (by reaction key) mapped to the message they target.
        // In groups only targets among my messages count; in a direct chat also
        // targets that aren't loaded here.
        val latestByTargetFromFriend = HashMap<String, String>()
        for ((target, list) in groupReactions) {
            val localTarget = myMsgIds.contains(target)
            val peerTarget = allIds.contains(target)
            // A loaded target that isn't mine is skipped in both modes; only a direct chat keeps
            // targets absent from rows.
            if (!localTarget && (group || peerTarget)) continue
            for (r in list) {
                if (r.mine) continue
                // A later reaction row with the same key overwrites the earlier target.
                latestByTargetFromFriend[r.key] = target
            }
        }
        val candidates = rows.filter { r ->
            if (r.body["content"]["text"].str != null) return@filter true // any text row
            if (!Reactions.isReaction(r.body)) return@filter false
            val d = r.body["content"]["data"]
            val reactor = d["by"].str
            // A friend's reaction row is a candidate only if its id is a key of the map above.
            latestByTargetFromFriend.containsKey(r.id) || reactor == myId
        }
        // On equal seq, maxByOrNull keeps the first such row in iteration order.
        val newest = candidates.maxByOrNull { it.seq } ?: return null
        if (!Reactions.isReaction(newest.body)) {
            // A newest text row that is mine yields null; no older friend line is used.
            return messages(listOf(newest), myId).lastOrNull()?.takeIf { !it.mine }
        }
        val d = newest.body["content"]["data"]
        val reactor = d["by"].str ?: return null
        // My own reactions stay candidates so that, when newest, they hide older friend lines
        // instead of letting one through.
        if (reactor == myId) return null                          // mine — not a friend reaction
        // A blank or missing emoji also yields null rather than an older line.
        val emoji = d["emoji"].str?.takeIf { it.isNotBlank() } ?: return null
        // Not null here, since a non-mine reaction candidate must be in the map.
        val target = latestByTargetFromFriend[newest.id]
        return Message(
            id = newest.id,
            seq = newest.seq,
            localId = newest.localId,
            fromId = reactor,
            fromName = d["name"].str,
            text = Reactions.line(emoji, rows.firstOrNull { it.id == target }),
            at = newest.createdAt,
            mine = false,
        )
    }

}
