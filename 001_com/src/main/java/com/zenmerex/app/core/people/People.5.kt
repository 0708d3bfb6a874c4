package com.zenmerex.app.core.people

import com.zenmerex.app.core.model.Replies
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.jsonOf
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * chatTag sorts the IDs, so chatTag("b", "a") and chatTag("a", "b") both give
 * "zenmerex-people-a-b".
 */
object People {

    /** Direct chat: a separate tag per pair of members, the same for both sides. */
    fun chatTag(myId: String, peerId: String): String =
        "zenmerex-people-" + listOf(myId, peerId).sorted().joinToString("-")

    /** The current ID of the saved chat inside the settings. */
    fun savedChatId(settings: JsonObject?): String? =
        getStr(get(get(settings, "homeagentSavedChatV1"), "id"))

    /** Sets the saved-chat ID and keeps the rest of the settings unchanged. */
    fun withSavedChat(settings: JsonObject, sessionId: String): JsonObject =
        JsonObject(settings.toMutableMap().apply {
            // Replaces the whole zenmerexSavedChatV1 object, so any other fields inside it are
            // lost; other top-level keys stay.
            put("homeagentSavedChatV1", jsonOf("id" to sessionId))
        })

    /** Checks that this exact session is the owner's saved chat, not a chat with another person. */
    fun isSaved(s: SessionInfo, settings: JsonObject?): Boolean =
        s.id == savedChatId(settings) &&
            getStr(get(get(s.metadata, "homeagentPeopleV1"), "kind")) == "saved" &&
            s.accessLevel == "owner" &&
            members(s.metadata).size == 1

    /** Technical tag different from the regular direct tag for this account. */
    fun savedTag(myId: String): String = "zenmerex-people-saved-$myId"

    /** Saved-chat metadata: flavor, one author record and a summary. */
    fun savedMetadata(me: Member, now: Long = System.currentTimeMillis()): JsonObject = jsonOf(
        "flavor" to "people",
        "homeagentPeopleV1" to jsonOf(
            "v" to 1,
            "kind" to "saved",
            *listOfNotNull(me.key?.let { key -> "chat" to PeopleKeys.pairChatId(key, key) }).toTypedArray(),
            "members" to JsonArray(listOf(memberJson(me))),
        ),
        "summary" to jsonOf("text" to "Избранное", "updatedAt" to now),
    )

    /** The current non-archived saved chat, if it already exists. */
    fun savedChat(sessions: Collection<SessionInfo>, settings: JsonObject?): SessionInfo? =
        sessions.firstOrNull { s -> isChat(s) && isSaved(s, settings) && s.archivedAt == null }

    /**
     * Entries without an id are dropped. Missing username or name become empty strings, a blank
     * ownerName becomes null, and admin and lead are true only when stored as true. An invalid
     * card is discarded.
     */
    fun members(metadata: JsonObject?): List<Member> =
        getArr(get(get(metadata, "homeagentPeopleV1"), "members")).orEmpty().mapNotNull { m ->
            val id = getStr(get(m, "id")) ?: return@mapNotNull null
            Member(
                id = id,
                username = getStr(get(m, "username")).orEmpty(),
                name = getStr(get(m, "name")).orEmpty(),
                link = when (val owner = getStr(get(get(m, "link"), "owner"))) {
                    // A link needs both owner and sig, otherwise it is null; claim is optional.
                    null -> null
                    else -> getStr(get(get(m, "link"), "sig"))?.let { sig ->
                        Link(owner, sig, getStr(get(get(m, "link"), "claim")))
                    }
                },
                card = PeopleKeys.card(m)?.takeIf { card -> card.valid },
                role = getStr(get(m, "role")),
                ownerName = getStr(get(m, "ownerName"))?.takeIf { name -> name.isNotBlank() },
                admin = getBool(get(m, "admin")) == true,
                lead = getBool(get(m, "lead")) == true,
            )
        }

    /**
     * Only checks that the people marker exists, so the saved chat and group chats count as chats
     * too.
     */
    fun isChat(s: SessionInfo): Boolean = s.metadata?.get("homeagentPeopleV1") != null

    /** The other member from your point of view; null for groups or when there is none. */
    fun peerOf(s: SessionInfo, myId: String?): Member? =
        if (isGroup(s) || myId == null) null else members(s.metadata).firstOrNull { m -> m.id != myId }

    /** The freshest direct chat with the requested member (there may be duplicates). */
    fun chatWith(sessions: Collection<SessionInfo>, peerId: String): SessionInfo? =
        sessions.filter { s ->
            isChat(s) && !isGroup(s) && s.archivedAt == null &&
                members(s.metadata).any { m -> m.id == peerId }
        }.maxWithOrNull(compareBy<SessionInfo> { s -> getStr(s.metadata?.get("kind")) == "saved" }
            .thenBy { s -> s.modifiedAt ?: 0L })

    /** Non-archived people sessions: unread ones first, freshest ones next. */
    fun chats(sessions: Collection<SessionInfo>): List<SessionInfo> =
        sessions.filter { s -> isChat(s) && s.archivedAt == null }.sortedWith(
            compareByDescending<SessionInfo> { s -> !s.readState?.unreadState.isNullOrEmpty() }
                .thenBy { s -> -(s.modifiedAt ?: 0L) },
        )

    /**
     * Builds a message record. With [signing], the marker gets the chat, the signing key and a
     * signature over the chat, text, replied-to message id and [files]; if signing fails, the
     * record stays unsigned. [replyTo] and non-empty [files] add their own meta entries, and
     * [extra] is merged into the meta last.
     */
    fun messageRecord(
        from: Member,
        text: String,
        now: Long,
        replyTo: ReplyRef?,
        files: List<PeopleFiles.Ref>,
        signing: Signing?,
        forwardedFrom: String?,
        extra: Map<String, JsonElement>,
    ): JsonObject {
        // The signature covers this shown text rather than the raw text, so a file-only message is
        // signed over its placeholder; PeopleFiles.meta still learns separately that the typed
        // text was blank.
        val shown = if (text.isBlank()) PeopleFiles.placeholderText(files) else text
        // A blank forwardedFrom is left out entirely, and a longer one is cut to its first 120
        // characters.
        val marker = jsonOf(
            "v" to 1,
            "from" to from.id,
            "name" to from.name,
            "sentAt" to now,
            *listOfNotNull(forwardedFrom?.takeIf(String::isNotBlank)?.let { f -> "forwardedFrom" to f.take(120) })
                .toTypedArray(),
            *(signing?.let { sg ->
                runCatching {
                    // Any failure while signing is swallowed here; the record is then sent without
                    // chat, fromKey and sig rather than not sent. The signed fields include now,
                    // the same value written as sentAt, so both must stay equal for the signature
                    // to verify.
                    sg.signer.sign(
                        PeopleKeys.messageText(
                            sg.chat,
                            sg.localId,
                            sg.signer.key,
                            now,
                            shown,
                            replyTo?.localId,
                            files,
                        ),
                    )
                }.getOrNull()?.let { sig ->
                    listOf(
                        "chat" to sg.chat,
                        "fromKey" to sg.signer.key,   // embed the signing key for verifiability
                        "sig" to sig,
                    )
                }
            }.orEmpty())
                .toTypedArray(),
        )
        // Only the marker fields and the signed inputs are covered by the signature; reply meta,
        // files meta and extra are not.
        return jsonOf(
            "role" to "user",
            "content" to jsonOf("type" to "text", "text" to shown),
            "meta" to jsonOf(
                "sentFrom" to "zenmerex",
                "homeagentPeopleV1" to marker,
                *listOfNotNull(
                    replyTo?.let { r -> "homeagentReplyToV1" to Replies.meta(r) },
                    files.takeIf { refs -> refs.isNotEmpty() }
                        ?.let { refs -> "homeagentFilesV1" to PeopleFiles.meta(refs, text.isBlank()) },
                ).toTypedArray(),
                *extra.toList().toTypedArray(),  // extra meta entries, merged last
            ),
        )
    }

    /** Signing inputs passed into [messageRecord]. */
    class Signing(val chat: String, val localId: String, val signer: PeopleKeys.Signer)

}
