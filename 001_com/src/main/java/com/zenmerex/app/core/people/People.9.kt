package com.zenmerex.app.core.people

import com.zenmerex.app.core.model.MessagePresentation
import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.settings.AccountPins
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/*
 * Deleted-chat records, the blocked-name settings, and the message previews and
 * checks that depend on them.
 */
object People {
    private val pins = AccountPins()

    private const val blockedV1 = "homeagentBlockedV1"
    private const val blockedKeysV1 = "homeagentBlockedKeysV1"
    private const val deletedChatsV1 = "homeagentDeletedChatsV1"

    data class Deleted(
        val upTo: Long,
        val hidden: Boolean,
    )

    /** Feed order: pinned chats first in their pin order, then the most recently created. */
    fun listedChats(sessions: Collection<SessionInfo>, settings: JsonObject?, myId: String? = null): List<SessionInfo> {
        // Chats with the user's own assistants are left out of the list.
        val bots = OwnAssistants.botKeys(settings).keys
        val pinned = pins.keys(settings).withIndex().associate { (i, k) -> k to i }
        /**
         * Unpinned chats all sort as Int.MAX_VALUE and fall through to newest createdAt. The
         * sessionKey tie-break keeps equal timestamps in a stable order.
         */
        return visibleChats(sessions, settings).filter { !OwnAssistants.isOwnChat(it, bots, myId) }
            .sortedWith(compareBy<SessionInfo> { it.sessionKey !in pins.keys(settings) }
                .thenBy { pinned[it.sessionKey] ?: Int.MAX_VALUE }
                .thenByDescending { it.createdAt }
                .thenBy { it.sessionKey })
    }

    /** Adds or removes a block in the zenmerexBlockedV1 name map, mirrored into the
        keyed set under zenmerexBlockedKeysV1. */
    fun withBlocked(settings: JsonObject, id: String, on: Boolean, name: String = "", key: String? = null): JsonObject {
        val names = blockedNames(settings).toMutableMap()
        if (on) names[id] = name else names.remove(id)
        val kinded = (settings[blockedKeysV1] as? JsonObject)?.toMutableMap() ?: mutableMapOf()
        if (on) {
            // Without a key, a block is recorded only in the name map.
            if (key != null) kinded[key] = jsonOf("id" to id, "name" to name)
        } else {
            // Removal matches either the stored id or the given key, so every keyed entry for this
            // id goes even when key is null.
            kinded.entries.removeAll { getStr(get(it.value, "id")) == id || it.key == key }
        }
        val result = settings.toMutableMap()
        result[blockedV1] = JsonObject(names.mapValues { JsonPrimitive(it.value) })
        // The keyed set is only created once something is keyed. If it already exists, it is kept
        // even when empty.
        if (kinded.isNotEmpty() || blockedKeysV1 in result) result[blockedKeysV1] = JsonObject(kinded)
        return JsonObject(result)
    }

    /**
     * Local chat deletions: messages up to upTo are hidden, while newer messages
     * still bring the chat back. A missing hidden flag reads as hidden.
     */
    fun deleted(settings: JsonObject?): Map<String, Deleted> {
        val raw = get(settings, deletedChatsV1) as? JsonObject ?: return emptyMap()
        return raw.mapNotNull { (id, value) ->
            val upTo = getLong(get(value, "upTo")) ?: return@mapNotNull null
            val hidden = getBool(get(value, "hidden")) ?: true
            id to Deleted(upTo = upTo, hidden = hidden)
        }.toMap()
    }

    fun withDeleted(settings: JsonObject, sessionId: String, upTo: Long): JsonObject {
        // A deleted chat also loses its pin.
        val settingsDisarmed = pins.withPinned(settings, sessionId, false)
        return withDeletedEntry(settingsDisarmed, sessionId, Deleted(upTo = upTo, hidden = true))
    }

    /** Clears the hidden flag only if the delete cut is still identical. */
    fun withBroughtBack(settings: JsonObject, sessionId: String, upTo: Long): JsonObject {
        // A bring-back for an older cut leaves settings unchanged, so a newer delete with a
        // different upTo stays hidden.
        val current = deleted(settings)[sessionId]?.takeIf { it.upTo == upTo } ?: return settings
        return withDeletedEntry(settings, sessionId, current.copy(hidden = false))
    }

    private fun withDeletedEntry(settings: JsonObject, sessionId: String, entry: Deleted): JsonObject {
        val allDeleted = (settings[deletedChatsV1] as? JsonObject).orEmpty().toMutableMap()
        allDeleted[sessionId] = jsonOf("upTo" to entry.upTo, "hidden" to entry.hidden)
        // Adding the pair replaces any previous deleted-chats object as a whole.
        return JsonObject(settings + (deletedChatsV1 to JsonObject(allDeleted)))
    }

    /** True if any message is newer than the delete cut. */
    fun bringsBack(rows: Collection<RawMessage>, deletedUpTo: Long): Boolean =
        messages(rows, null).any { it.seq > deletedUpTo }

    fun shownMessages(messages: List<Message>, sessionId: String, settings: JsonObject?): List<Message> {
        val deleted = deleted(settings)[sessionId] ?: return messages
        // The cut is inclusive: with upTo 40, seq 40 is hidden and seq 41 onward is shown.
        return messages.filter { it.seq > deleted.upTo }
    }

    fun isMessage(r: RawMessage): Boolean = getStr(get(get(r.body, "content"), "text")) != null

    /** Last-message line for the chat list: "Вы: ..." for own messages, otherwise the text. */
    fun preview(rows: Collection<RawMessage>, myId: String?): String? {
        val last = messages(rows, myId).lastOrNull() ?: return null
        val prefix = if (last.mine) "Вы: " else ""
        // A caption preview wins. Otherwise the first line of the text, cut to 120 characters, is
        // used.
        val body = MessagePresentation.preview(last.caption, 120)
            ?: last.text.lineSequence().first().take(120)
        return prefix + body
    }
}
