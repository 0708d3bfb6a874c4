package com.zenmerex.app.core.people

import com.zenmerex.app.core.games.tables.TableFriends
import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.Replies
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getObj
import com.zenmerex.app.core.model.getStr
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class People {
    class Signing(val chat: String, val localId: String, val signer: PeopleKeys.Signer)

    /**
     * Rebuild a chat-message record with its text replaced.  Everything else — content
     * object shape, the files meta, the replyTo join key — is preserved; [editedAt] is set
     * and the old signature fields are dropped (re-signed when [signing] is given).  When
     * the new text is blank, the placeholder caption is used and the files metadata is
     * marked placeholder.
     */
    fun editedRecord(original: JsonObject, text: String, editedAt: Long, signing: Signing? = null): JsonObject {
        val meta = original["meta"].getObj() ?: JsonObject(emptyMap())
        val files = PeopleFiles.parse(meta)
        /**
         * newText, not the raw text, is both displayed and signed, so a blank edit signs the
         * placeholder caption.
         */
        val newText = if (text.isBlank()) PeopleFiles.placeholderText(files) else text
        val plus = meta["homeagentPeopleV1"].getObj() ?: JsonObject(emptyMap())
        /**
         * A missing sentAt falls back to editedAt. Both payloads sign this original send time, so
         * an edit never moves the signed send time.
         */
        val sentAtOld = plus["sentAt"].getLong() ?: editedAt
        val content = LinkedHashMap<String, JsonElement>(original["content"].getObj() ?: JsonObject(emptyMap()))
        content["type"] = JsonPrimitive("text")
        content["text"] = JsonPrimitive(newText)
        val newPlus = LinkedHashMap<String, JsonElement>(plus)
        /**
         * Stale proofs are cleared first, so if signing is skipped or fails, no old sig over the
         * previous text survives.
         */
        for (key in listOf("chat", "fromKey", "sig", "editSig")) newPlus.remove(key)
        newPlus["editedAt"] = JsonPrimitive(editedAt)
        // Edits carry two proofs: the inner message sig over the new text, and the outer
        // editSig that adds the editedAt trailer.  If signing fails, the record stays unsigned.
        if (signing != null) runCatching {
            // The reply target's localId is part of both signed payloads. It is read from the
            // original meta, which this edit leaves unchanged.
            val editReplyToLid = Replies.parse(meta)?.localId
            val msgPayload = PeopleKeys.messageText(signing.chat, signing.localId, signing.signer.key, sentAtOld, newText, editReplyToLid, files)
            val editPayload = PeopleKeys.editedText(signing.chat, signing.localId, signing.signer.key, sentAtOld, newText, editReplyToLid, files, editedAt)
            Pair(signing.signer.sign(msgPayload), signing.signer.sign(editPayload))
        }.getOrNull()?.let { (sig, editSig) ->
            newPlus["chat"] = JsonPrimitive(signing.chat)
            newPlus["fromKey"] = JsonPrimitive(signing.signer.key)
            newPlus["sig"] = JsonPrimitive(sig)
            newPlus["editSig"] = JsonPrimitive(editSig)
        }
        val newMeta = LinkedHashMap<String, JsonElement>(meta)
        newMeta["homeagentPeopleV1"] = JsonObject(newPlus)
        meta["homeagentFilesV1"].getObj()?.let { f ->
            val nf = LinkedHashMap<String, JsonElement>(f)
            // The flag follows the caller's raw text being blank. The files block is only updated
            // when it already exists, never created.
            nf["placeholder"] = JsonPrimitive(text.isBlank())
            newMeta["homeagentFilesV1"] = JsonObject(nf)
        }
        /**
         * Top-level fields other than content and meta are copied through unchanged.
         */
        val out = LinkedHashMap<String, JsonElement>(original)
        out["content"] = JsonObject(content)
        out["meta"] = JsonObject(newMeta)
        return JsonObject(out)
    }

    /** Turn raw message rows into display [Message]s, sorted. */
    fun messages(rows: Collection<RawMessage>, myId: String?, dir: PeopleKeys.Directory? = null, chat: String? = null): List<Message> = rows.mapNotNull { r ->
        val body = r.body ?: return@mapNotNull null
        // Content may be an object with a text field or a bare string. Rows with neither are
        // dropped.
        val text = body["content"]["text"].getStr() ?: body["content"].getStr() ?: return@mapNotNull null
        val plus = body["meta"]["homeagentPeopleV1"].getObj()
        val from = plus["from"].getStr()
        val files = PeopleFiles.parse(body["meta"])
        // strip the bridge name prefix and receipt so only the real text shows
        val prefix = plus["namePrefix"].getStr()?.takeIf { it.isNotEmpty() }
        var t = if (prefix != null && text.startsWith(prefix)) text.removePrefix(prefix) else text
        // The receipt is stripped whenever a prefix is set, even if the text did not start with
        // it.
        if (prefix != null) t = BRIDGE_RECEIPT.replace(t, "")
        // Ordering is by sentAt, which falls back to createdAt, with seq breaking ties.
        Message(
            id = r.id,
            seq = r.seq,
            localId = r.localId,
            from = from,
            fromName = plus["name"].getStr(),
            text = t,
            sentAt = plus["sentAt"].getLong() ?: r.createdAt,
            mine = from != null && from == myId,
            replyTo = Replies.parse(body["meta"]),
            files = files,
            placeholder = files.isNotEmpty() && PeopleFiles.isPlaceholder(body["meta"]),
            trust = dir?.let { PeopleKeys.trust(r, it, chat) } ?: PeopleKeys.Trust.Unsigned,
            forwardedFrom = plus["forwardedFrom"].getStr()?.takeIf { it.isNotBlank() },
            editedAt = plus["editedAt"].getLong(),
            notice = plus["notice"].getObj(),
            invite = TableFriends.Invite.from(body["meta"]["zenmerexTableInvite"]),
        )
    }.sortedWith(compareBy<Message> { it.sentAt }.thenBy { it.seq })

    companion object {
        private lateinit var BRIDGE_RECEIPT: Regex
    }
}
