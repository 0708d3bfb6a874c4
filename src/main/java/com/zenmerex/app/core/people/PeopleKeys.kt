/*
 * Decodes identity keys, accepts cards whose content key is bound to the identity key, and builds
 * a Directory that maps person ids to those keys. Line-based texts are rebuilt for messages,
 * edits, reactions, reads, member cards, service events, rosters, admin grants, assistant links
 * and service history. Each text is signed through Signer and verified through checked against a
 * card's content key. Metadata and settings JsonObjects are read, and new copies are returned
 * carrying pins, the own key, group owners, rosters and service history. Card binding checks and
 * signature checks are cached in two shared Memo maps, each guarded by synchronized.
 */
package com.zenmerex.app.core.people

import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.Replies
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import com.zenmerex.app.platform.LruMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Pure social-key rules. A person's stable identity key identifies them; its content key is the
 * delegated signer for their normal chat messages.
 */
@Suppress("TooManyFunctions")
object PeopleKeys {
    /** Domain prefix signed together with the content key to bind it to the identity key. */
    private val BINDING = "Happy content key v1\u0000".encodeToByteArray()

    /**
     * First line of every text built through lines. Roster, grant, link, claim and history texts
     * start with their own header lines instead.
     */
    private const val HEAD = "zenmerex-people/1"

    /**
     * key is written next to signatures as the signer identity key (roster "by", grant "owner"),
     * and verifiers look up the card under that key.
     */
    class Signer(
        val key: String,
        private val contentSecret: ByteArray,
    ) {
        /**
         * The signature is base64url-encoded because checked decodes it with B64.decUrl.
         */
        fun sign(text: String): String = B64.encUrl(Crypto.contentSign(contentSecret, text.encodeToByteArray()))
    }

    /**
     * contentKeySig is the identity key's Ed25519 signature over BINDING followed by the raw
     * content key bytes.
     */
    data class Card(
        val key: String,
        val contentKey: String,
        val contentKeySig: String,
    ) {
        /**
         * Cached per exact key|contentKey|contentKeySig triple, so repeated lookups skip Ed25519.
         * Any decode failure, or a content key that is not 32 bytes, yields false instead of
         * throwing.
         */
        val valid: Boolean
            get() =
                memo(boundChecked, "$key|$contentKey|$contentKeySig") {
                    // Counts only cache misses, meaning real binding verifications.
                    bindingChecks++
                    val identity = bytes(key)
                    val content = runCatching { B64.dec(contentKey) }.getOrNull()
                    val sig = runCatching { B64.dec(contentKeySig) }.getOrNull()
                    identity != null && content != null && content.size == 32 &&
                        sig != null && Crypto.ed25519Verify(identity, BINDING + content, sig)
                }

        /**
         * Unlike valid, this does not catch decode failures, so bad input throws here.
         */
        fun contentKeyBytes(): ByteArray = B64.dec(contentKey)

        /**
         * Uses the short field names, which card() reads back alongside the long aliases.
         */
        fun json(): JsonObject =
            jsonOf(
                "key" to key,
                "ck" to contentKey,
                "cks" to contentKeySig,
            )
    }

    /**
     * A remembered identity key for a person id, with the time it was recorded and its source;
     * pins() and newPins() default the source to "relay".
     */
    data class Pin(
        val key: String,
        val since: Long,
        val via: String,
    )

    /**
     * cards is keyed by identity key; keyOf maps person id to identity key. The class is
     * immutable, and with returns a copy.
     */
    data class Directory(
        val cards: Map<String, Card> = emptyMap(),
        val keyOf: Map<String, String> = emptyMap(),
    ) {
        /**
         * First mapping wins. If personId is already mapped to another key, the card is dropped
         * entirely. Example: with keyOf {alice→K1}, with("alice", card K2) returns this unchanged,
         * while with("alice", card K1) replaces the K1 card. A null personId adds the card without
         * an id mapping.
         */
        fun with(
            personId: String?,
            card: Card,
        ): Directory {
            // Invalid cards never enter the directory, so every card added here passed valid.
            if (!card.valid) return this
            val pinned = personId?.let(keyOf::get)
            if (pinned != null && pinned != card.key) return this
            return copy(
                cards = cards + (card.key to card),
                keyOf = if (personId == null) keyOf else keyOf + (personId to card.key),
            )
        }

        companion object {
            val EMPTY = Directory()
        }
    }

    /** Decodes a 32-byte public key given as hex, base64 or base64url. */
    fun bytes(s: String?): ByteArray? {
        // The encoding is chosen by the string's shape. 64 hex characters are read as hex; a
        // string containing + or / or ending in = is read as standard base64; anything else is
        // read as base64url. A decode failure gives null.
        val t = s?.trim() ?: return null
        if (t.isEmpty()) return null
        val raw =
            when {
                t.length == 64 && t.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' } ->
                    t.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
                '+' in t || '/' in t || t.endsWith("=") -> runCatching { B64.dec(t) }.getOrNull()
                else -> runCatching { B64.decUrl(t) }.getOrNull()
            }
        // Rejects any decoded length other than 32 bytes, for example a 16-byte value given in
        // valid base64.
        if (raw != null && raw.size != 32) return null
        return raw
    }

    /**
     * Gives one canonical base64url form, so the same key in hex or in base64 compares equal as a
     * string after normalizing; invalid input gives null.
     */
    fun normalize(s: String?): String? = bytes(s)?.let(::text)

    fun text(key: ByteArray): String = B64.encUrl(key)

    /**
     * Accepts short or long field names. Only the identity key is normalized; ck and cks are kept
     * raw and checked later through Card.valid. Returns null if any of the three fields is missing
     * or the key does not decode.
     */
    fun card(e: JsonElement?): Card? {
        val key = (e["key"].str ?: e["publicKey"].str).let(::normalize) ?: return null
        val ck = e["ck"].str ?: e["contentPublicKey"].str ?: return null
        val cks = e["cks"].str ?: e["contentPublicKeySig"].str ?: return null
        return Card(key, ck, cks)
    }

    /** Deterministic 1:1 conversation id from the two identity keys, independent of names. */
    fun pairChatId(
        a: String,
        b: String,
    ): String {
        // Sorting makes the id independent of argument order: pairChatId(a, b) equals
        // pairChatId(b, a). Keys are not normalized here, so both sides must pass the same text
        // form. The result is the first 16 bytes of SHA-256.
        val when2Sorted = listOf(a, b).sorted()
        val m = "zenmerex-chat/1\n${when2Sorted.joinToString("\n")}"
        return B64.encUrl(Crypto.sha256(m.encodeToByteArray()).copyOf(16))
    }

    /** Signed text for a member card event. */
    fun memberCardText(
        chat: String,
        localId: String,
        from: String,
        m: People.Member,
    ): String =
        lines(
            "member-card",
            chat,
            localId,
            from,
            "member:${m.id}",
            "username:${hashed(m.username)}",
            "name:${hashed(m.name)}",
            "key:${m.card?.key ?: ""}",
            "ck:${m.card?.contentKey ?: ""}",
            "cks:${m.card?.contentKeySig ?: ""}",
            "role:${m.role ?: ""}",
            "ownerName:${hashed(m.ownerName ?: "")}",
            "linkOwner:${m.link?.owner ?: ""}",
            "linkSig:${m.link?.sig ?: ""}",
            "claim:${m.link?.claim ?: ""}",
        )

    /**
     * Appends one line per member id and per assistant id after the service text, in list order.
     * These ids are not passed through joinChecked.
     */
    internal fun serviceTargetsText(
        text: String,
        members: List<String>,
        assistants: List<String>,
    ): String = (listOf(text) + members.map { "member-id:$it" } + assistants.map { "assistant-id:$it" }).joinToString("\n")

    /**
     * Verifies the separate targetIdsSig, which covers the service event text plus both id lists.
     * Any non-string id makes the whole function return null, because the return inside map exits
     * serviceTargets.
     */
    internal fun serviceTargets(
        row: RawMessage,
        dir: Directory,
    ): ServiceTargets? {
        val d = row.body["content"]["data"]
        val signature = d["targetIdsSig"].str ?: return null
        val members = d["memberIds"].arr.orEmpty().map { it.str ?: return null }
        val assistants = d["assistantIds"].arr.orEmpty().map { it.str ?: return null }
        // Null when the event carries no sig.
        val signed = signedService(d) ?: return null
        val card = dir.cards[signed.key] ?: return null
        // The return inside runCatching leaves serviceTargets when localId is null. A line-break
        // failure in joinChecked becomes null.
        val text = runCatching { signed.text(row.localId ?: return null) }.getOrNull() ?: return null
        // Uses the same card and base text as the event's own sig, so changing either id list
        // invalidates targetIdsSig.
        return if (checked(card, serviceTargetsText(text, members, assistants), signature)) {
            ServiceTargets(members, assistants)
        } else {
            null
        }
    }

    /** Signed text for a chat message. */
    fun messageText(
        chat: String,
        localId: String,
        from: String,
        sentAt: Long,
        text: String,
        replyTo: String?,
        files: List<PeopleFiles.Ref>,
    ): String =
        lines(
            "message",
            chat,
            localId,
            from,
            "sentAt:$sentAt",
            "text:${B64.encUrl(Crypto.sha256(text.encodeToByteArray()))}",
            "replyTo:${replyTo.orEmpty()}",
            "files:${files.joinToString(",") { "${it.sha256.orEmpty()}:${B64.encUrl(Crypto.sha256(it.key.encodeToByteArray()))}" }}",
        )

    /**
     * The edit line is appended after the full message text, so the edit signature also covers
     * sentAt, text hash, reply and files.
     */
    fun editedText(
        chat: String,
        localId: String,
        from: String,
        sentAt: Long,
        text: String,
        replyTo: String?,
        files: List<PeopleFiles.Ref>,
        editedAt: Long,
    ): String = messageText(chat, localId, from, sentAt, text, replyTo, files) + "\nedited:$editedAt"

    /**
     * A null emoji gives an empty "emoji:" line. signed() turns a blank emoji into null, so blank
     * and missing emoji sign the same text.
     */
    fun reactionText(
        chat: String,
        localId: String,
        from: String,
        target: String,
        emoji: String?,
    ): String = lines("reaction", chat, localId, from, "target:$target", "emoji:${emoji.orEmpty()}")

    /**
     * upTo is the localId up to which the reader has read, as taken from upToLocalId in signed().
     */
    fun readText(
        chat: String,
        localId: String,
        from: String,
        upTo: String,
    ): String = lines("read", chat, localId, from, "upTo:$upTo")

    /**
     * Each target is prefixed "a:" for assistants and "p:" for people, in the given order, so
     * reordering targets changes the signed text. A null title is signed as empty.
     */
    fun serviceText(
        chat: String,
        localId: String,
        from: String,
        kind: String,
        byName: String,
        targets: List<Pair<String, Boolean>>,
        title: String?,
    ): String =
        lines(
            "service",
            chat,
            localId,
            from,
            *(
                listOf(
                    "kind:$kind",
                    "byName:$byName",
                    "title:${title.orEmpty()}",
                ) + targets.map { (name, assistant) -> "target:${if (assistant) "a:" else "p:"}$name" }
            ).toTypedArray(),
        )

    /**
     * Shared header for the per-chat texts. In signed(), from is the signer key (key), not the
     * author id.
     */
    private fun lines(
        kind: String,
        chat: String,
        localId: String,
        from: String,
        vararg rest: String,
    ): String = joinChecked(listOf(HEAD, "kind:$kind", "chat:$chat", "localId:$localId", "from:$from") + rest)

    /**
     * Fields are joined by newline, so a field containing a line break could move content onto
     * another line. require throws IllegalArgumentException, which trust, serviceTargets,
     * rosterValid and signedRoster catch with runCatching.
     */
    private fun joinChecked(all: List<String>): String {
        require(all.none { "\n" in it || "\r" in it }) { "a signed field with a line break" }
        return all.joinToString("\n")
    }

    /**
     * An explicit chat id in metadata wins. Otherwise an id is derived only for exactly two
     * members, preferring the directory mapping over the member's declared key. If either key is
     * missing, the return inside map makes the whole result null.
     */
    fun chatIdOf(
        metadata: JsonObject?,
        dir: Directory,
    ): String? =
        metadata["homeagentPeopleV1"]["chat"].str ?: run {
            val members = People.members(metadata)
            if (members.size != 2) {
                null
            } else {
                members.map { dir.keyOf[it.id] ?: it.key ?: return null }.let {
                    pairChatId(it[0], it[1])
                }
            }
        }

    data class ServiceTargets(
        val members: List<String>,
        val assistants: List<String>,
    )

    /**
     * Unsigned means there is no signature, or the author or card is unknown. Bad means a
     * signature is present but is malformed, mismatched or fails to verify.
     */
    enum class Trust { Verified, Unsigned, Bad }

    /**
     * Sentinel for rows that carry a signature but are incomplete. trust recognizes it by identity
     * (===).
     */
    private object Malformed : Signed("", "", "", "", { null })

    /**
     * text builds the signed text once the row's localId is known; localId comes from RawMessage,
     * not from the signed body.
     */
    private open class Signed(
        val key: String,
        val sig: String,
        val chat: String,
        val authorId: String,
        val text: (String) -> String?,
    )

    /**
     * Checks run in order, and the first failure decides the result. Example: if author id u1 is
     * unknown in keyOf the result is Unsigned, but if keyOf maps u1 to a different key the result
     * is Bad. A null chat skips the chat comparison.
     */
    fun trust(
        r: RawMessage,
        dir: Directory,
        chat: String?,
    ): Trust {
        val body = r.body ?: return Trust.Unsigned
        val s = signed(body) ?: return Trust.Unsigned
        if (s === Malformed) return Trust.Bad
        val localId = r.localId ?: return Trust.Bad
        // The raw s.key is compared as a string, so a differently encoded but equal key gives Bad.
        val authorKey = dir.keyOf[s.authorId] ?: return Trust.Unsigned
        if (authorKey != s.key) return Trust.Bad
        val card = dir.cards[s.key] ?: return Trust.Unsigned
        if (chat != null && s.chat != chat) return Trust.Bad
        // A line break in any field makes joinChecked throw, which yields Bad.
        val text = runCatching { s.text(localId) }.getOrNull() ?: return Trust.Bad
        return if (checked(card, text, s.sig)) {
            Trust.Verified
        } else {
            Trust.Bad
        }
    }

    /**
     * Three shapes are tried in order: group-service events, then message signatures in meta, then
     * data-level signatures for read, member-card and reaction. Returns null when no signature
     * field exists, and Malformed when one exists but required fields are missing or the type is
     * unknown.
     */
    private fun signed(body: JsonElement): Signed? {
        val content = body["content"]
        val d = content["data"]
        // Service events are handled here, so a service event without data.sig is Unsigned even if
        // meta carries a sig.
        if (content["type"].str == "event" &&
            d["type"].str == "zenmerex-group-service"
        ) {
            return signedService(d)
        }
        val meta = body["meta"]["homeagentPeopleV1"]
        val metaSig = meta["sig"].str
        if (metaSig != null) {
            val key = meta["fromKey"].str ?: return Malformed
            val chat = meta["chat"].str ?: return Malformed
            val from = meta["from"].str ?: return Malformed
            val text = content["text"].str ?: return Malformed
            val sentAt = meta["sentAt"].long ?: return Malformed
            val replyTo = Replies.parse(body["meta"])?.localId
            val files = PeopleFiles.parse(body["meta"])
            // Once editedAt is present, only editSig is checked and metaSig is ignored. An
            // editedAt that is not a long makes the row Malformed.
            val editedAt = meta["editedAt"]
            if (editedAt != null) {
                val at = editedAt.long ?: return Malformed
                val editSig = meta["editSig"].str ?: return Malformed
                return Signed(key, editSig, chat, from) {
                    editedText(
                        chat,
                        it,
                        key,
                        sentAt,
                        text,
                        replyTo,
                        files,
                        at,
                    )
                }
            }
            return Signed(key, metaSig, chat, from) {
                messageText(chat, it, key, sentAt, text, replyTo, files)
            }
        }
        // Reached only for rows without a meta signature.
        val sig = d["sig"].str ?: return null
        val key = d["byKey"].str ?: return Malformed
        val chat = d["chat"].str ?: return Malformed
        val by = d["by"].str ?: return Malformed
        return when (d["type"].str) {
            "zenmerex-people-read" -> {
                val upTo = d["upToLocalId"].str ?: return Malformed
                Signed(key, sig, chat, by) { readText(chat, it, key, upTo) }
            }
            "zenmerex-group-member-card" -> {
                // Wraps the single member in the metadata shape that People.members parses.
                // Anything other than exactly one parsed member is Malformed.
                val member =
                    People.members(
                        JsonObject(
                            mapOf(
                                "homeagentPeopleV1" to
                                    JsonObject(mapOf("members" to JsonArray(listOfNotNull(d["member"])))),
                            ),
                        ),
                    ).singleOrNull() ?: return Malformed
                Signed(key, sig, chat, by) { memberCardText(chat, it, key, member) }
            }
            "zenmerex-reaction" -> {
                val target = d["target"]["localId"].str ?: return Malformed
                Signed(key, sig, chat, by) {
                    // A blank emoji is signed as empty, the same as a missing one.
                    reactionText(chat, it, key, target, d["emoji"].str?.takeIf(String::isNotBlank))
                }
            }
            else -> Malformed
        }
    }

    /**
     * One target without a name makes the whole event Malformed, through the return from inside
     * map. A missing byName is signed as empty.
     */
    private fun signedService(d: JsonElement?): Signed? {
        val sig = d["sig"].str ?: return null
        val key = d["byKey"].str ?: return Malformed
        val chat = d["chat"].str ?: return Malformed
        val by = d["by"].str ?: return Malformed
        val kind = d["kind"].str ?: return Malformed
        val targets =
            d["targets"].arr.orEmpty().map {
                Pair(
                    it["name"].str ?: return Malformed,
                    it["assistant"].bool == true,
                )
            }
        return Signed(key, sig, chat, by) {
            serviceText(
                chat,
                it,
                key,
                kind,
                d["byName"].str.orEmpty(),
                targets,
                d["title"].str,
            )
        }
    }

    /**
     * Members are sorted by id, so their order in metadata does not affect the signature. Flags
     * become 1 or 0. Names are hashed, but ids, keys and link fields still go through joinChecked.
     */
    fun rosterText(
        chat: String,
        owner: String,
        members: List<RosterMember>,
    ): String =
        joinChecked(
            listOf(
                "zenmerex-people-roster/1",
                "chat:$chat",
                "owner:$owner",
            ) +
                members.sortedBy { it.id }.map {
                    "member:${it.id}:${it.key.orEmpty()}:${it.role}:" +
                        "${if (it.lead) 1 else 0}:${if (it.admin) 1 else 0}:${it.linkOwner.orEmpty()}:" +
                        "${it.linkSig.orEmpty()}:${hashed(it.name)}:${hashed(it.ownerName)}"
                },
        )

    /**
     * The owner signs this to let the admin key sign rosters. It is built without joinChecked.
     */
    fun grantText(
        chat: String,
        owner: String,
        admin: String,
    ): String = "zenmerex-people-admin/1\nchat:$chat\nowner:$owner\nadmin:$admin"

    /**
     * Returns the first grant's owner where the grant names key as admin, the owner has a card,
     * and the grant signature verifies under that card. Returns null when chat is missing or no
     * grant qualifies.
     */
    fun grantOwner(
        metadata: JsonObject?,
        dir: Directory,
        key: String,
    ): String? {
        val meta = metadata["homeagentPeopleV1"]
        val chat = meta["chat"].str ?: return null
        return meta["grants"].arr.orEmpty().firstNotNullOfOrNull {
            if (it["admin"].str != key) return@firstNotNullOfOrNull null
            val owner = it["owner"].str ?: return@firstNotNullOfOrNull null
            val sig = it["sig"].str ?: return@firstNotNullOfOrNull null
            val card = dir.cards[owner] ?: return@firstNotNullOfOrNull null
            // The owner must also be mapped from some person id; a card added with a null personId
            // is not enough.
            owner.takeIf { dir.keyOf.values.contains(it) && checked(card, grantText(chat, it, key), sig) }
        }
    }

    /**
     * If any grant names the roster signer as admin, the owner must come from a verifying grant.
     * Example: by=K2 with a valid grant from K1 gives K1; with only a bad grant it gives null;
     * with no grant naming K2 it gives K2.
     */
    fun rosterOwner(
        metadata: JsonObject?,
        dir: Directory,
    ): String? {
        val by = rosterSigner(metadata) ?: return null
        val granted = metadata["homeagentPeopleV1"]["grants"].arr.orEmpty().any { it["admin"].str == by }
        return grantOwner(metadata, dir, by) ?: by.takeIf { !granted }
    }

    /**
     * Lists the owners named in grants for the roster signer without checking any signature.
     */
    fun grantOwners(metadata: JsonObject?): List<String> {
        val by = rosterSigner(metadata) ?: return emptyList()
        return metadata["homeagentPeopleV1"]["grants"].arr
            .orEmpty()
            .mapNotNull { it["owner"].str.takeIf { _ -> it["admin"].str == by } }
    }

    /**
     * The signer must be the expected owner or an admin granted by that owner. The signer must
     * also be a listed member mapped to that key, and must sign the rebuilt roster text with its
     * own key on the owner line.
     */
    fun rosterValid(
        metadata: JsonObject?,
        base: Directory,
        owner: String? = null,
    ): Boolean {
        val meta = metadata["homeagentPeopleV1"]
        val by = meta["roster"]["by"].str ?: return false
        val sig = meta["roster"]["sig"].str ?: return false
        val chat = meta["chat"].str ?: return false
        // With no owner passed in and no resolvable roster owner, the roster is rejected.
        val expectedOwner = owner ?: rosterOwner(metadata, base) ?: return false
        if (by != expectedOwner && grantOwner(metadata, base, by) != expectedOwner) return false
        val members = rosterMembers(metadata)
        // Requires the signer itself to appear in the roster under a person id that base maps to
        // by.
        if (members.none { base.keyOf[it.id] == by }) return false
        val ownerCard = base.cards[by] ?: return false
        // A line break in a roster field makes rosterText throw, which yields false.
        return checked(ownerCard, runCatching { rosterText(chat, by, members) }.getOrNull() ?: return false, sig)
    }

    /**
     * Reads the signer without verifying it.
     */
    fun rosterSigner(metadata: JsonObject?): String? = metadata["homeagentPeopleV1"]["roster"]["by"].str

    /**
     * through is compared against RawMessage.seq in serviceAuthorDirectory; rows after it are not
     * accepted under this card.
     */
    data class HistoricalAuthor(
        val id: String,
        val card: Card,
        val through: Long,
    )

    /**
     * Fields are joined with newlines and colons, without joinChecked.
     */
    private fun historyText(
        chat: String,
        signer: String,
        authors: List<HistoricalAuthor>,
    ): String =
        (
            listOf(
                "zenmerex-group-service-history/1",
                chat,
                signer,
            ) +
                authors.map { "${it.id}:${it.card.key}:${it.card.contentKey}:${it.card.contentKeySig}:${it.through}" }
        ).joinToString("\n")

    /**
     * All or nothing: a missing field, an invalid card or a negative through in any entry gives an
     * empty list. The list is returned only if the roster signer's card verifies the signature.
     */
    fun serviceHistory(
        metadata: JsonObject?,
        directory: Directory,
    ): List<HistoricalAuthor> {
        val meta = metadata["homeagentPeopleV1"]
        val chat = meta["chat"].str ?: return emptyList()
        val by = rosterSigner(metadata) ?: return emptyList()
        val signer = directory.cards[by] ?: return emptyList()
        val history = meta["serviceHistory"]
        val sig = history["sig"].str ?: return emptyList()
        val authors =
            history["authors"].arr.orEmpty().map {
                val id = it["id"].str ?: return emptyList()
                val card =
                    Card(
                        it["key"].str ?: return emptyList(),
                        it["ck"].str ?: return emptyList(),
                        it["cks"].str ?: return emptyList(),
                    )
                val through = it["through"].long ?: return emptyList()
                // Negative through values are rejected along with invalid cards.
                if (!card.valid || through < 0) return emptyList()
                HistoricalAuthor(id, card, through)
            }
        // takeIf yields null when verification fails, and orEmpty turns that into an empty list.
        return authors
            .takeIf { checked(signer, historyText(chat, by, it), sig) }
            .orEmpty()
    }

    /**
     * An empty authors list removes serviceHistory. Otherwise the entries are written and signed
     * under signer.key. serviceHistory verifies with the card of the roster signer, so the history
     * only verifies when signer.key matches that roster "by".
     */
    fun withServiceHistory(
        metadata: JsonObject,
        signer: Signer,
        authors: List<HistoricalAuthor>,
    ): JsonObject {
        val meta = metadata["homeagentPeopleV1"].obj ?: return metadata
        val chat = meta["chat"].str ?: return metadata
        val next =
            if (authors.isEmpty()) {
                meta - "serviceHistory"
            } else {
                meta +
                    (
                        "serviceHistory" to
                            jsonOf(
                                "authors" to
                                    authors.map {
                                        jsonOf(
                                            "id" to it.id,
                                            "key" to it.card.key,
                                            "ck" to it.card.contentKey,
                                            "cks" to it.card.contentKeySig,
                                            "through" to it.through,
                                        )
                                    },
                                "sig" to
                                    signer.sign(
                                        historyText(
                                            chat,
                                            signer.key,
                                            authors,
                                        ),
                                    ),
                            )
                    )
            }
        return JsonObject(metadata + ("homeagentPeopleV1" to JsonObject(next)))
    }

    /**
     * Picks the directory a service row must verify against. An author in history, matched by id
     * and normalized byKey, is checked only against that one card and only while seq ≤ through.
     * Example: with through=120, a row with seq 121 gives null. Other authors use the current
     * directory. Returns the directory that verified the row, or null.
     */
    internal fun serviceAuthorDirectory(
        row: RawMessage,
        directory: Directory,
        chat: String,
        history: List<HistoricalAuthor>,
    ): Directory? {
        val data = row.body["content"]["data"]
        val id = data["by"].str
        val key = normalize(data["byKey"].str)
        val author = history.firstOrNull { it.id == id && it.card.key == key }
        if (author == null) return directory.takeIf { trust(row, it, chat) == Trust.Verified }
        if (row.seq > author.through) return null
        val historical = Directory(cards = mapOf(author.card.key to author.card), keyOf = mapOf(author.id to author.card.key))
        return historical.takeIf { trust(row, it, chat) == Trust.Verified }
    }

    /**
     * Entries without an id are skipped. Any role other than "assistant" becomes "person". Link
     * owner and link sig are kept only when both are present. Keys are normalized, and invalid
     * keys become null.
     */
    fun rosterMembers(metadata: JsonObject?): List<RosterMember> =
        (metadata["homeagentPeopleV1"]["members"].arr ?: emptyList()).mapNotNull {
            val id = it["id"].str ?: return@mapNotNull null
            val owner = it["link"]["owner"].str
            val sig = it["link"]["sig"].str
            val linked = owner != null && sig != null
            RosterMember(
                id = id,
                key = normalize(it["key"].str),
                role = if (it["role"].str == "assistant") "assistant" else "person",
                lead = it["lead"].bool == true,
                linkOwner = if (linked) owner else null,
                linkSig = if (linked) sig else null,
                name = it["name"].str.orEmpty(),
                ownerName = it["ownerName"].str.orEmpty(),
                admin = it["admin"].bool == true,
            )
        }

    data class RosterMember(
        val id: String,
        val key: String?,
        val role: String,
        val lead: Boolean,
        val linkOwner: String?,
        val linkSig: String?,
        val name: String,
        val ownerName: String,
        val admin: Boolean = false,
    )

    /**
     * The stored value may be a plain string or an object with an owner field.
     */
    fun groupOwner(
        settings: JsonObject?,
        sessionId: String,
    ): String? {
        val v = (settings["homeagentGroupSignersV1"] as? JsonObject)?.get(sessionId) ?: return null
        return v.str ?: v["owner"].str
    }

    /**
     * Always writes a plain string, replacing any earlier entry for the session, and keeps the
     * other sessions.
     */
    fun withGroupOwner(
        settings: JsonObject,
        sessionId: String,
        owner: String,
    ): JsonObject {
        val all = (settings["homeagentGroupSignersV1"] as? JsonObject).orEmpty().toMutableMap()
        all[sessionId] = JsonPrimitive(owner)
        return JsonObject(settings + ("homeagentGroupSignersV1" to JsonObject(all)))
    }

    /**
     * Signs the roster and rewrites grants. As owner, it drops its own old grants and issues fresh
     * ones for each admin key, in sorted order. Example: admins K_A plus the signer K_S give one
     * new grant {admin: K_A, owner: K_S}. Grants from other owners are kept only for current
     * admins. Returns null when chat is missing or a field holds a line break.
     */
    fun signedRoster(
        metadata: JsonObject,
        signer: Signer,
        asOwner: Boolean = true,
    ): JsonObject? {
        val meta = metadata["homeagentPeopleV1"] as? JsonObject ?: return null
        val chat = meta["chat"].str ?: return null
        val members = rosterMembers(metadata)
        val rosterText = runCatching { rosterText(chat, signer.key, members) }.getOrNull() ?: return null
        // Admin members without a valid key are skipped; as owner, the signer's own key is
        // excluded.
        val admins = members.filter { it.admin && it.key != null && (!asOwner || it.key != signer.key) }.mapNotNull { it.key }.toSet()
        val kept =
            meta["grants"].arr.orEmpty().filter {
                it["admin"].str in admins && (!asOwner || it["owner"].str != signer.key)
            }
        val mine =
            if (!asOwner) {
                emptyList()
            } else {
                admins.sorted().map {
                    jsonOf(
                        "admin" to it,
                        "owner" to signer.key,
                        "sig" to signer.sign(grantText(chat, signer.key, it)),
                    )
                }
            }
        // The roster record stores the signer key as by, which rosterValid later looks up as the
        // card to verify with.
        return JsonObject(
            metadata +
                (
                    "homeagentPeopleV1" to
                        JsonObject(
                            meta +
                                ("roster" to jsonOf("v" to 1, "by" to signer.key, "sig" to signer.sign(rosterText)))
                                + ("grants" to JsonArray(kept + mine))
                        )
                ),
        )
    }

    /**
     * Signed by the owner's content key and checked in linkState.
     */
    fun linkText(
        assistant: String,
        owner: String,
    ): String = "zenmerex-people-assistant/1\nassistant:$assistant\nowner:$owner"

    /** Signed by the assistant's own content key. */
    fun claimText(
        assistant: String,
        owner: String,
    ): String = "zenmerex-people-assistant-claim/1\nassistant:$assistant\nowner:$owner"

    /**
     * The assistant's card must be valid and must have signed claimText for its own key and this
     * owner.
     */
    fun claimHolds(
        claim: String?,
        botCard: Card?,
        ownerKey: String,
    ): Boolean =
        claim != null && botCard != null && botCard.valid &&
            checked(botCard, claimText(botCard.key, ownerKey), claim)

    enum class LinkState { None, Verified, Bad }

    /**
     * The link is Verified only if both the owner's link signature and the assistant's claim
     * verify. An unknown member id or owner id gives Bad; None means the member has no link at
     * all.
     */
    fun linkState(
        m: People.Member,
        dir: Directory,
    ): LinkState {
        val link = m.link ?: return LinkState.None
        val assistant = dir.keyOf[m.id] ?: return LinkState.Bad
        val owner = dir.keyOf[link.owner] ?: return LinkState.Bad
        val card = dir.cards[owner] ?: return LinkState.Bad
        if (!checked(card, linkText(assistant, owner), link.sig)) return LinkState.Bad
        return if (claimHolds(link.claim, dir.cards[assistant], owner)) {
            LinkState.Verified
        } else {
            LinkState.Bad
        }
    }

    /**
     * The cache key uses a hash of the text, so long texts give short keys. The signature must be
     * base64url-encoded.
     */
    private fun checked(
        card: Card,
        text: String,
        sig: String,
    ): Boolean =
        memo(signatureChecked, "${card.contentKey}|${hashed(text)}|$sig") {
            val signature = runCatching { B64.decUrl(sig) }.getOrNull()
            signature != null && Crypto.contentVerify(card.contentKeyBytes(), text.encodeToByteArray(), signature)
        }

    /**
     * Entries whose key fails to normalize are dropped; a missing since becomes 0.
     */
    fun pins(settings: JsonObject?): Map<String, Pin> =
        (settings?.get("homeagentPeopleKeysV1") as? JsonObject).orEmpty().mapNotNull { (id, e) ->
            val key = normalize(e["key"].str) ?: return@mapNotNull null
            id to Pin(key, e["since"].long ?: 0L, e["via"].str ?: "relay")
        }.toMap()

    /**
     * Merges by id: the given pins overwrite matching ids, and other stored pins remain.
     */
    fun withPins(
        settings: JsonObject,
        pins: Map<String, Pin>,
    ): JsonObject {
        val current = (settings["homeagentPeopleKeysV1"] as? JsonObject).orEmpty().toMutableMap()
        pins.forEach { (id, pin) -> current[id] = jsonOf("key" to pin.key, "since" to pin.since, "via" to pin.via) }
        return JsonObject(settings + ("homeagentPeopleKeysV1" to JsonObject(current)))
    }

    /**
     * Normalizes the stored key; a missing or invalid value gives null.
     */
    fun myKey(settings: JsonObject?): String? = bytes(settings?.get("homeagentMyKeyV1")?.get("key")?.str)?.let(::text)

    /**
     * Replaces the whole entry. The key is stored as given, without normalizing.
     */
    fun withMyKey(
        settings: JsonObject,
        key: String,
        now: Long = System.currentTimeMillis(),
    ): JsonObject = JsonObject(settings + ("homeagentMyKeyV1" to jsonOf("key" to key, "since" to now)))

    /** Our own identity key as reconstructed from the known stores, with an alarm when they disagree. */
    data class Own(
        val key: String?,
        val alarm: Boolean,
    )

    /**
     * An exact key wins unless relay disagrees, which gives no key and an alarm. Without an exact
     * key, differing local and synced keys raise an alarm. When neither is set, relay is taken
     * without an alarm; a single known key must agree with relay. Example: local K1, synced K1,
     * relay K2 gives Own(null, true).
     */
    fun own(
        exact: String?,
        local: String?,
        synced: String?,
        relay: String?,
    ): Own =
        exact?.let {
            Own(
                it.takeIf { relay == null || relay == it },
                relay != null && relay != it,
            )
        } ?: run {
            // A set, so equal local and synced keys count once.
            val known = listOfNotNull(local, synced).toSet()
            when {
                known.size > 1 -> Own(null, true)
                else -> {
                    val expected = known.singleOrNull()
                    when {
                        expected == null -> Own(relay, false)
                        relay != null && relay != expected -> Own(null, true)
                        else -> Own(expected, false)
                    }
                }
            }
        }

    /**
     * Order matters because with rejects a card whose id already maps to another key. Pins go
     * first, then the own card, then the given cards, then member cards, so a pinned key beats a
     * card for the same id.
     */
    fun directory(
        cards: Map<String, Card>,
        pins: Map<String, Pin>,
        members: List<People.Member> = emptyList(),
        myId: String? = null,
        myCard: Card? = null,
    ): Directory {
        // Pins seed keyOf for every id except our own.
        var d =
            Directory(
                keyOf = pins.filterKeys { it != myId }.mapValues { it.value.key },
            )
        // An invalid own card is ignored by with.
        if (myId != null && myCard != null) d = d.with(myId, myCard)
        cards.forEach { (id, card) -> if (id != myId) d = d.with(id, card) }
        // Member-declared cards are used only when myId is known, and never for our own id.
        if (myId != null) {
            members.forEach { member ->
                if (member.id != myId) member.card?.let { card -> d = d.with(member.id, card) }
            }
        }
        return d
    }

    data class Changed(
        val personId: String,
        val was: String,
        val now: String,
    )

    /**
     * Only ids that have a pin are compared. Card validity is not checked here.
     */
    fun changes(
        cards: Map<String, Card>,
        pins: Map<String, Pin>,
    ): Map<String, Changed> =
        cards.mapNotNull { (id, c) ->
            val pin = pins[id] ?: return@mapNotNull null
            if (pin.key == c.key) {
                null
            } else {
                id to Changed(id, pin.key, c.key)
            }
        }.toMap()

    /**
     * Only valid cards for ids without a pin get new pins, recorded with via "relay".
     */
    fun newPins(
        cards: Map<String, Card>,
        pins: Map<String, Pin>,
        now: Long = System.currentTimeMillis(),
    ): Map<String, Pin> =
        cards.filter { (id, c) -> c.valid && !pins.containsKey(id) }
            .mapValues { (_, c) -> Pin(c.key, now, "relay") }

    /**
     * A base64url SHA-256 gives names a fixed length with no line breaks inside signed texts.
     */
    private fun hashed(x: String) = B64.encUrl(Crypto.sha256(x.encodeToByteArray()))

    @Volatile
    internal var bindingChecks = 0

    /**
     * Exact, bounded signature memoization keyed by public material plus SHA-256(signed bytes).
     * Duplicate observations never re-run Ed25519 while distinct forgeries stay bounded.
     */
    /** Bounded, access-ordered exact memoization; an attacker cannot grow this beyond its cap. */
    private class Memo : LruMap<String, Boolean>(512) {
        /**
         * Once an insert takes size past 4_000, the eldest entry is removed.
         */
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>?) = size > 4_000
    }

    /**
     * The lookup and the store each hold the lock, but compute runs outside it. Two threads that
     * miss at once both compute and store the same value.
     */
    private fun memo(
        m: Memo,
        key: String,
        compute: () -> Boolean,
    ): Boolean = synchronized(m) { m[key] } ?: compute().also { v -> synchronized(m) { m[key] = v } }

    /**
     * Cache for Card.valid, kept apart from signature results.
     */
    private val boundChecked = Memo()

    /**
     * Cache for checked, keyed by content key, text hash and signature.
     */
    private val signatureChecked = Memo()

    /**
     * Same settings key as the literal read in pins and withPins.
     */
    const val PINS_KEY = "homeagentPeopleKeysV1"
    /**
     * Same key as the literal used by groupOwner and withGroupOwner.
     */
    const val GROUP_SIGNERS_KEY = "homeagentGroupSignersV1"
    /**
     * Same key as the literal used by myKey and withMyKey.
     */
    const val MY_KEY = "homeagentMyKeyV1"
}
