package com.zenmerex.app.core.people

import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.Replies
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.platform.LruMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Key trust for people chats: identity cards, pinned keys, and the exact texts that get signed
 * and verified for messages, rosters, admin grants and assistant links.
 */
object PeopleKeys {

    fun text(key: ByteArray): String = B64.encUrl(key)

    fun bytes(s: String?): ByteArray? {
        val t = s?.trim()?.ifEmpty { null } ?: return null
        // A 64-character string made only of hex digits is read as hex before any base64 is tried.
        // Any form that does not come out at exactly 32 bytes yields null.
        val raw = if (t.length == 64 && t.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) {
            // A 64-char hex key is accepted as well as base64.
            t.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        } else if (t.contains('+') || t.contains('/') || t.endsWith("=")) runCatching { B64.dec(t) }.getOrNull()
        else runCatching { B64.decUrl(t) }.getOrNull()
        return raw?.takeIf { it.size == 32 }
    }

    /**
     * Hex, standard base64 and url-safe base64 of one key all map to the same url-safe text, so
     * pins, cards and directory entries can compare keys as plain strings.
     */
    fun normalize(s: String?): String? = bytes(s)?.let(::text)

    /** Reads a card under either its short or its long field names. */
    fun card(e: JsonElement?): Card? {
        val key = normalize(get(e, "key")?.getStr() ?: get(e, "publicKey")?.getStr()) ?: return null
        val ck = get(e, "ck")?.getStr() ?: get(e, "contentPublicKey")?.getStr() ?: return null
        val cks = get(e, "cks")?.getStr() ?: get(e, "contentPublicKeySig")?.getStr() ?: return null
        return Card(key, ck, cks)
    }

    /** The id of the one-to-one chat between two keys, the same whichever side computes it. */
    fun pairChatId(a: String, b: String): String =
        B64.encUrl(
            Crypto.sha256(("zenmerex-chat/1\n" + listOf(a, b).sorted().joinToString("\n")).encodeToByteArray())
                .copyOf(16)
        )

    data class Card(val key: String, val contentKey: String, val contentKeySig: String) {
        /** Whether the identity key signed this content key; memoized per card. */
        val valid: Boolean
            get() = memo(boundChecked, "$key|$contentKey|$contentKeySig") {
                bindingChecks++
                val identity = bytes(key) ?: return@memo false
                val content = runCatching { B64.dec(contentKey) }.getOrNull()?.takeIf { it.size == 32 }
                    ?: return@memo false
                val sig = runCatching { B64.dec(contentKeySig) }.getOrNull() ?: return@memo false
                // The identity key must have signed the binding prefix followed by the raw 32-byte
                // content key.
                Crypto.ed25519Verify(identity, BINDING + content, sig)
            }

        fun contentKeyBytes(): ByteArray = B64.dec(contentKey)

        fun json(): JsonObject = jsonOf("key" to key, "ck" to contentKey, "cks" to contentKeySig)
    }

    /** Verification results, dropping the eldest entries once past 4000. */
    private class Memo : LruMap<String, Boolean>(512) {
        /**
         * Entries are dropped eldest first once the map holds more than 4000 of them.
         */
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>?): Boolean = size > 4000
    }

    private val boundChecked = Memo()
    private val signatureChecked = Memo()

    /** Counts identity-binding verifications actually performed (memo misses). */
    @Volatile
    internal var bindingChecks: Int = 0

    private val BINDING = "Happy content key v1\u0000".encodeToByteArray()

    private const val HEAD = "zenmerex-people/1"

    const val PINS_KEY = "homeagentPeopleKeysV1"
    const val MY_KEY = "homeagentMyKeyV1"
    const val GROUP_SIGNERS_KEY = "homeagentGroupSignersV1"

    private inline fun memo(m: Memo, key: String, compute: () -> Boolean): Boolean {
        // The lock is held only for the lookup and the store, never during verification. Two
        // threads may both compute one key, but they store the same result.
        synchronized(m) { m[key] }?.let { return it }
        val v = compute()
        synchronized(m) { m[key] = v }
        return v
    }

    /* ----- signed texts ----- */

    fun messageText(
        chat: String,
        localId: String,
        from: String,
        sentAt: Long,
        text: String,
        replyTo: String?,
        files: List<PeopleFiles.Ref>,
    ): String = lines(
        "message", chat, localId, from,
        "sentAt:$sentAt",
        "text:${B64.encUrl(Crypto.sha256(text.encodeToByteArray()))}",
        "replyTo:${replyTo ?: ""}",
        "files:" + files.joinToString(",") {
            "${it.sha256 ?: ""}:${B64.encUrl(Crypto.sha256(it.key.encodeToByteArray()))}"
        },
    )

    /**
     * This is the message text plus an edited line, so it always differs from the original text. A
     * signature over one cannot pass for the other.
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

    fun reactionText(chat: String, localId: String, from: String, target: String, emoji: String?): String =
        lines("reaction", chat, localId, from, "target:$target", "emoji:${emoji ?: ""}")

    fun readText(chat: String, localId: String, from: String, upTo: String): String =
        lines("read", chat, localId, from, "upTo:$upTo")

    fun serviceText(
        chat: String,
        localId: String,
        from: String,
        kind: String,
        byName: String,
        targets: List<Pair<String, Boolean>>,
        title: String?,
    ): String = lines(
        "service", chat, localId, from,
        "kind:$kind",
        "byName:$byName",
        "title:${title ?: ""}",
        *targets.map { (n, a) -> "target:${if (a) "a:" else "p:"}$n" }.toTypedArray(),
    )

    fun memberCardText(chat: String, localId: String, from: String, m: People.Member): String {
        // Names are hashed for the same reason: free text may hold line breaks or colons.
        fun h(x: String) = B64.encUrl(Crypto.sha256(x.encodeToByteArray()))
        return lines(
            "member-card", chat, localId, from,
            "member:${m.id}",
            "username:${h(m.username)}",
            "name:${h(m.name)}",
            "key:${m.card?.key ?: ""}",
            "ck:${m.card?.contentKey ?: ""}",
            "cks:${m.card?.contentKeySig ?: ""}",
            "role:${m.role ?: ""}",
            "ownerName:${h(m.ownerName ?: "")}",
            "linkOwner:${m.link?.owner ?: ""}",
            "linkSig:${m.link?.sig ?: ""}",
            "claim:${m.link?.claim ?: ""}",
        )
    }

    /** Joins the signed fields one per line; a field holding a line break is refused. */
    private fun lines(kind: String, chat: String, localId: String, from: String, vararg rest: String): String {
        val all = listOf(HEAD, "kind:$kind", "chat:$chat", "localId:$localId", "from:$from") + rest
        // Every field sits on its own line, so a line break inside a field could forge or shift
        // other fields. This throws IllegalArgumentException, which callers turn into Bad, false
        // or null through runCatching.
        require(all.none { '\n' in it || '\r' in it }) { "a signed field with a line break" }
        return all.joinToString("\n")
    }

    /** The chat id recorded in [metadata], or else the pair id of its two members' keys. */
    fun chatIdOf(metadata: JsonObject?, dir: Directory): String? {
        get(get(metadata, "homeagentPeopleV1"), "chat")?.getStr()?.let { return it }
        val members = People.members(metadata)
        if (members.size != 2) return null
        // The return inside map leaves chatIdOf, so a member with no known key gives null. A
        // directory key is preferred over the member's own stated key.
        val keys = members.map { m -> dir.keyOf[m.id] ?: m.key ?: return null }
        return pairChatId(keys[0], keys[1])
    }

    enum class Trust { Verified, Unsigned, Bad }

    /** Verified only when the signature checks out against the author's pinned card. */
    fun trust(r: RawMessage, dir: Directory, chat: String?): Trust {
        // The order of checks decides the outcome. Having no signature, an unknown author id, or
        // no card for the key gives Unsigned. A malformed body, a missing localId, a key other
        // than the one the id speaks for, or a chat mismatch gives Bad.
        val body = r.body ?: return Trust.Unsigned
        val s = signed(body) ?: return Trust.Unsigned
        if (s == Malformed) return Trust.Bad
        val localId = r.localId ?: return Trust.Bad
        val authorKey = dir.keyOf[s.authorId] ?: return Trust.Unsigned
        if (authorKey != s.key) return Trust.Bad
        val card = dir.cards[s.key] ?: return Trust.Unsigned
        // The chat is only compared when the caller knows it.
        if (chat != null && s.chat != chat) return Trust.Bad
        val text = runCatching { s.text(localId) }.getOrNull() ?: return Trust.Bad
        // The memo key holds the content key, a hash of the text and the signature, so any change
        // to any of them forces a fresh check.
        val ok = memo(
            signatureChecked,
            "${card.contentKey}|${B64.encUrl(Crypto.sha256(text.encodeToByteArray()))}|${s.sig}",
        ) {
            val sig = runCatching { B64.decUrl(s.sig) }.getOrNull()
            sig != null && Crypto.contentVerify(card.contentKeyBytes(), text.encodeToByteArray(), sig)
        }
        return if (ok) Trust.Verified else Trust.Bad
    }

    private open class Signed(
        val key: String,
        val sig: String,
        val chat: String,
        val authorId: String,
        val text: (String) -> String?,
    )

    /** A body that claims a signature but lacks a field needed to check it. */
    private object Malformed : Signed("", "", "", "", { null })

    /**
     * Returns null when the body claims no signature at all, which means Unsigned. Returns
     * Malformed when it claims one but a field needed to rebuild the signed text is missing, which
     * means Bad. A message signature under meta takes precedence over a data signature.
     */
    private fun signed(body: JsonElement): Signed? {
        val meta = get(get(body, "meta"), "homeagentPeopleV1")
        val messageSig = get(meta, "sig")?.getStr()
        if (messageSig != null) {
            val key = get(meta, "fromKey")?.getStr() ?: return Malformed
            val chat = get(meta, "chat")?.getStr() ?: return Malformed
            val from = get(meta, "from")?.getStr() ?: return Malformed
            val text = get(get(body, "content"), "text")?.getStr() ?: return Malformed
            val sentAt = get(meta, "sentAt")?.getLong() ?: return Malformed
            val reply = Replies.parse(get(body, "meta"))?.localId
            val files = PeopleFiles.parse(get(body, "meta"))
            val edited = get(meta, "editedAt")
            // An edited message is checked against editSig over the edited text. The original sig
            // is then not consulted.
            if (edited != null) {
                val at = edited.getLong() ?: return Malformed
                val editSig = get(meta, "editSig")?.getStr() ?: return Malformed
                // The signed text puts the author key in its from field, not the person id. The id
                // is kept separately so trust() can match it against the directory.
                return Signed(key, editSig, chat, from) { localId ->
                    editedText(chat, localId, key, sentAt, text, reply, files, at)
                }
            }
            return Signed(key, messageSig, chat, from) { localId ->
                messageText(chat, localId, key, sentAt, text, reply, files)
            }
        }
        val d = get(get(body, "content"), "data")
        val sig = get(d, "sig")?.getStr() ?: return null
        val key = get(d, "byKey")?.getStr() ?: return Malformed
        val chat = get(d, "chat")?.getStr() ?: return Malformed
        val by = get(d, "by")?.getStr() ?: return Malformed
        return when (get(d, "type")?.getStr()) {
            "zenmerex-group-service" -> {
                val kind = get(d, "kind")?.getStr() ?: return Malformed
                // The return inside this lambda leaves signed() itself, so one nameless target
                // makes the whole body Malformed. Missing targets count as an empty list.
                val targets = (get(d, "targets")?.getArr() ?: emptyList()).map { t ->
                    (get(t, "name")?.getStr() ?: return Malformed) to (get(t, "assistant")?.getBool() == true)
                }
                Signed(key, sig, chat, by) { localId ->
                    serviceText(chat, localId, key, kind, get(d, "byName")?.getStr() ?: "", targets,
                        get(d, "title")?.getStr())
                }
            }
            "zenmerex-people-read" -> {
                val upTo = get(d, "upToLocalId")?.getStr() ?: return Malformed
                Signed(key, sig, chat, by) { localId -> readText(chat, localId, key, upTo) }
            }
            "zenmerex-group-member-card" -> {
                // The member is wrapped in the metadata shape so People.members parses it the same
                // way as a roster entry. Anything other than exactly one parsed member is
                // Malformed.
                val m = People.members(
                    JsonObject(
                        mapOf(
                            "homeagentPeopleV1" to JsonObject(
                                mapOf("members" to JsonArray(listOfNotNull(get(d, "member"))))
                            )
                        )
                    )
                ).singleOrNull() ?: return Malformed
                Signed(key, sig, chat, by) { localId -> memberCardText(chat, localId, key, m) }
            }
            "zenmerex-reaction" -> {
                val target = get(get(d, "target"), "localId")?.getStr() ?: return Malformed
                Signed(key, sig, chat, by) { localId ->
                    reactionText(chat, localId, key, target, get(d, "emoji")?.getStr()?.takeIf { !it.isBlank() })
                }
            }
            else -> Malformed
        }
    }

    /* ----- own key ----- */
    data class Own(val key: String?, val alarm: Boolean)

    /**
     * Which key is our own: [exact] wins; otherwise the local and synced copies must agree, and
     * [relay] must not contradict them. Any disagreement raises the alarm and yields no key.
     */
    fun own(exact: String?, local: String?, synced: String?, relay: String?): Own {
        /**
         * Even with an exact key, a relay key that differs yields no key and raises the alarm. For
         * example, exact A with relay B gives Own(null, true).
         */
        if (exact != null) return Own(if (relay != null && relay != exact) null else exact, relay != null && relay != exact)

        /**
         * The set collapses equal local and synced keys into one, so only a real disagreement
         * counts as more than one.
         */
        val known = setOf(local, synced).filterNotNull()
        if (known.size > 1) return Own(null, true)
        /**
         * With neither local nor synced known, the relay key is taken as it is, possibly null,
         * without alarm.
         */
        val expected = known.singleOrNull() ?: return Own(relay, false)
        if (relay != null && relay != expected) return Own(null, true)
        return Own(expected, false)
    }

    fun withMyKey(settings: JsonObject, key: String, now: Long = System.currentTimeMillis()): JsonObject {
        val m = settings.toMutableMap()
        m[MY_KEY] = jsonOf("key" to key, "since" to now)
        return JsonObject(m)
    }

    fun myKey(settings: JsonObject?): String? = normalize(get(get(settings, MY_KEY), "key")?.getStr())

    /* ----- pinning ----- */
    /** The key first recorded for an id, when, and where it came from. */
    data class Pin(val key: String, val since: Long, val via: String)

    fun pins(settings: JsonObject?): Map<String, Pin> {
        val obj = get(settings, PINS_KEY) as? JsonObject ?: return emptyMap()
        // The directory then maps each person id to a pinned key, even before any card for that
        // key is known.
        return obj.mapNotNull { (id, e) ->
            val key = normalize(get(e, "key")?.getStr()) ?: return@mapNotNull null
            // A missing since reads as 0 and a missing via as "relay". Entries whose key does not
            // parse are dropped.
            id to Pin(key, get(e, "since")?.getLong() ?: 0L, get(e, "via")?.getStr() ?: "relay")
        }.toMap()
    }

    fun withPins(settings: JsonObject, pins: Map<String, Pin>): JsonObject {
        // Existing pins for other ids are kept. Ids in pins are overwritten.
        val all = LinkedHashMap<String, JsonElement>((settings[PINS_KEY] as? JsonObject) ?: JsonObject(emptyMap()))
        pins.forEach { (id, p) -> all[id] = jsonOf("key" to p.key, "since" to p.since, "via" to p.via) }
        return settings.toMutableMap().also { it[PINS_KEY] = JsonObject(all) }.let(::JsonObject)
    }

    /** Valid cards by key, and the key each person id speaks for. */
    data class Directory(
        val cards: Map<String, Card> = emptyMap(),
        val keyOf: Map<String, String> = emptyMap(),
    ) {
        /** Ignores an invalid card, and refuses a different key for an id that already speaks for one. */
        fun with(personId: String?, card: Card): Directory {
            if (!card.valid) return this
            // An id that already speaks for another key, whether through a pin or an earlier card,
            // leaves the directory unchanged. The card is then not recorded under its key either.
            personId?.let { keyOf[it] }?.let { if (it != card.key) return this }
            return copy(
                cards = cards + (card.key to card),
                keyOf = if (personId == null) keyOf else keyOf + (personId to card.key),
            )
        }

        companion object { val EMPTY = Directory() }
    }

    /**
     * Pinned keys come first, then our own card, then fetched cards, then members' cards; a later
     * card never replaces a key already recorded for its id.
     */
    fun directory(
        cards: Map<String, Card>,
        pins: Map<String, Pin>,
        members: List<People.Member> = emptyList(),
        myId: String? = null,
        myCard: Card? = null,
    ): Directory {
        // Our own pin is left out so that our own card alone decides our key.
        var d = Directory(keyOf = pins.filterKeys { it != myId }.mapValues { it.value.key })
        if (myId != null && myCard != null) d = d.with(myId, myCard)
        for ((id, c) in cards) {
            if (id != myId) d = d.with(id, c)
        }
        // Members' cards are only taken when our own id is known.
        if (myId != null) {
            for (m in members) {
                if (m.id != myId) m.card?.let { d = d.with(m.id, it) }
            }
        }
        return d
    }

    data class Changed(val personId: String, val was: String, val now: String)

    /** Pinned ids whose card now shows a different key. */
    fun changes(cards: Map<String, Card>, pins: Map<String, Pin>): Map<String, Changed> =
        cards.mapNotNull { (id, c) ->
            val pinned = pins[id] ?: return@mapNotNull null
            if (pinned.key == c.key) return@mapNotNull null
            id to Changed(id, pinned.key, c.key)
        }.toMap()

    /** Pins for valid cards whose ids were never pinned. */
    fun newPins(cards: Map<String, Card>, pins: Map<String, Pin>, now: Long = System.currentTimeMillis()): Map<String, Pin> =
        cards
            .filter { (id, c) -> c.valid && id !in pins }
            .mapValues { (_, c) -> Pin(c.key, now, "relay") }

    /* ----- assistant link -----
     A link holds the owner's signature over [linkText]; the assistant's own signature over
     [claimText] must hold as well.
    */

    fun linkText(assistant: String, owner: String) =
        "zenmerex-people-assistant/1\nassistant:$assistant\nowner:$owner"

    fun claimText(assistant: String, owner: String) =
        "zenmerex-people-assistant-claim/1\nassistant:$assistant\nowner:$owner"

    /** Whether [botCard] is valid and its content key signed a [claim] for [ownerKey]. */
    fun claimHolds(claim: String?, botCard: Card?, ownerKey: String): Boolean =
        claim != null && botCard != null && botCard.valid &&
            checked(botCard, claimText(botCard.key, ownerKey), claim)

    fun linkState(m: People.Member, dir: Directory): LinkState {
        val l = m.link ?: return LinkState.None
        // The signatures cover the directory's keys, not the ids.
        val assistant = dir.keyOf[m.id] ?: return LinkState.Bad
        // l.owner is looked up as a person id, and the owner's key must then have a card in the
        // directory.
        val personKey = dir.keyOf[l.owner] ?: return LinkState.Bad
        val card = dir.cards[personKey] ?: return LinkState.Bad
        val bound = PeopleKeys.checked(card, linkText(assistant, personKey), l.sig)
        // Both signatures must hold: the owner's over linkText, and the assistant card's over
        // claimText.
        return if (bound && claimHolds(l.claim, dir.cards[assistant], personKey)) LinkState.Verified else LinkState.Bad
    }

    enum class LinkState { None, Verified, Bad }

    /**
     * This shares signatureChecked with trust() under the same key shape, so a result from either
     * path is reused by the other.
     */
    private fun checked(card: Card, text: String, sig: String): Boolean {
        val key = "${card.contentKey}|${B64.encUrl(Crypto.sha256(text.encodeToByteArray()))}|$sig"
        synchronized(signatureChecked) { signatureChecked[key] }?.let { return it }
        val bytes = runCatching { B64.decUrl(sig) }.getOrNull()
        val ok = bytes != null && Crypto.contentVerify(card.contentKeyBytes(), text.encodeToByteArray(), bytes)
        synchronized(signatureChecked) { signatureChecked[key] = ok }
        return ok
    }

    /* ----- group signers: the recorded roster signer per chat, kept in settings ----- */

    fun groupOwner(settings: JsonObject?, sessionId: String): String? {
        val g = get(settings, GROUP_SIGNERS_KEY) as? JsonObject ?: return null
        // Reads either a plain string or an object with an owner field. withGroupOwner always
        // writes the plain string.
        return g[sessionId]?.getStr() ?: get(g[sessionId], "owner")?.getStr()
    }

    fun withGroupOwner(settings: JsonObject, sessionId: String, owner: String): JsonObject {
        val all = LinkedHashMap<String, JsonElement>((settings[GROUP_SIGNERS_KEY] as? JsonObject) ?: JsonObject(emptyMap()))
        all[sessionId] = JsonPrimitive(owner)
        return settings.toMutableMap().also { it[GROUP_SIGNERS_KEY] = JsonObject(all) }.let(::JsonObject)
    }

    /* ----- roster ----- */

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

    fun rosterMembers(metadata: JsonObject?): List<RosterMember> =
        (get(get(metadata, "homeagentPeopleV1"), "members")?.getArr() ?: emptyList()).mapNotNull { e ->
            val id = get(e, "id")?.getStr() ?: return@mapNotNull null
            val owner = get(get(e, "link"), "owner")?.getStr()
            val sig = get(get(e, "link"), "sig")?.getStr()
            // A link counts only with both its owner and its signature.
            val linked = owner != null && sig != null
            RosterMember(
                id = id,
                key = normalize(get(e, "key")?.getStr()),
                role = if (get(e, "role")?.getStr() == "assistant") "assistant" else "person",
                lead = get(e, "lead")?.getBool() == true,
                linkOwner = owner.takeIf { linked },
                linkSig = sig.takeIf { linked },
                name = get(e, "name")?.getStr() ?: "",
                ownerName = get(e, "ownerName")?.getStr() ?: "",
                admin = get(e, "admin")?.getBool() == true,
            )
        }

    fun rosterText(chat: String, owner: String, members: List<RosterMember>): String {
        fun h(s: String) = B64.encUrl(Crypto.sha256(s.encodeToByteArray()))
        // Members are sorted by id, so their order in the metadata does not change the signed
        // text.
        val all = listOf("zenmerex-people-roster/1", "chat:$chat", "owner:$owner") +
            members.sortedBy { it.id }.map { m ->
                "member:${m.id}:${m.key ?: ""}:${m.role}:${if (m.lead) 1 else 0}:${if (m.admin) 1 else 0}:" +
                    "${m.linkOwner ?: ""}:${m.linkSig ?: ""}:${h(m.name)}:${h(m.ownerName)}"
            }
        require(all.none { '\n' in it || '\r' in it }) { "a signed field with a line break" }
        return all.joinToString("\n")
    }

    /* ----- owner delegation ----- */

    fun grantText(chat: String, owner: String, admin: String) =
        "zenmerex-people-admin/1\nchat:$chat\nowner:$owner\nadmin:$admin"

    /** The owner a [key] administers for, if that grant is genuinely signed by a known key. */
    fun grantOwner(metadata: JsonObject?, dir: Directory, key: String): String? {
        val pv1 = get(metadata, "homeagentPeopleV1")
        val chat = get(pv1, "chat")?.getStr() ?: return null
        for (g in get(pv1, "grants")?.getArr() ?: emptyList()) {
            if (get(g, "admin")?.getStr() != key) continue
            val owner = get(g, "owner")?.getStr() ?: continue
            val sig = get(g, "sig")?.getStr() ?: continue
            val card = dir.cards[owner] ?: continue
            // The grant's owner must be a key some id in the directory speaks for. The first grant
            // that verifies wins.
            if (owner in dir.keyOf.values && checked(card, grantText(chat, owner, key), sig)) return owner
        }
        return null
    }

    /**
     * The roster's signer is its owner unless some grant names it an admin; then it is the owner
     * that grant verifies for, if any.
     */
    fun rosterOwner(metadata: JsonObject?, dir: Directory): String? {
        val by = rosterSigner(metadata) ?: return null
        val anyAdmin = (get(get(metadata, "homeagentPeopleV1"), "grants")?.getArr() ?: emptyList())
            .any { get(it, "admin")?.getStr() == by }
        // A signer named as admin in any grant, none of which verifies, gets no owner rather than
        // falling back to itself. With no such grant, the signer is its own owner.
        return grantOwner(metadata, dir, by) ?: if (anyAdmin) null else by
    }

    /** Owners named by the grants made to the roster's signer. */
    fun grantOwners(metadata: JsonObject?): List<String> {
        val by = rosterSigner(metadata) ?: return emptyList()
        return (get(get(metadata, "homeagentPeopleV1"), "grants")?.getArr() ?: emptyList())
            .filter { get(it, "admin")?.getStr() == by }.mapNotNull { get(it, "owner")?.getStr() }
    }

    /**
     * Whether the roster is signed by [owner] or by an admin it granted, and that signer is itself a
     * member. A null [owner] takes the owner the roster itself implies.
     */
    fun rosterValid(metadata: JsonObject?, base: Directory, owner: String? = null): Boolean {
        val pv1 = get(metadata, "homeagentPeopleV1")
        val by = get(get(pv1, "roster"), "by")?.getStr() ?: return false
        val sig = get(get(pv1, "roster"), "sig")?.getStr() ?: return false
        val chat = get(pv1, "chat")?.getStr() ?: return false
        val want = owner ?: rosterOwner(metadata, base) ?: return false
        // The signer must be the owner or hold a grant from it.
        if (by != want && grantOwner(metadata, base, by) != want) return false
        val members = rosterMembers(metadata)
        // The signer's key must belong to one of the listed members, as resolved by the directory.
        if (members.none { base.keyOf[it.id] == by }) return false
        val card = base.cards[by] ?: return false
        val text = runCatching { rosterText(chat, by, members) }.getOrNull() ?: return false
        return checked(card, text, sig)
    }

    fun rosterSigner(metadata: JsonObject?): String? =
        get(get(get(metadata, "homeagentPeopleV1"), "roster"), "by")?.getStr()

    /** Signs as [key] with the matching content secret. */
    class Signer(val key: String, private val contentSecret: ByteArray) {
        fun sign(text: String) = B64.encUrl(Crypto.contentSign(contentSecret, text.encodeToByteArray()))
    }

    /**
     * The metadata with its roster re-signed by [signer]. Grants survive only while their admin is
     * still an admin; as owner, the signer's own grants are dropped and re-signed for every admin.
     * Null when there is no people block or no chat id, or the roster cannot be signed.
     */
    fun signedRoster(metadata: JsonObject, signer: Signer, asOwner: Boolean = true): JsonObject? {
        val pv1 = (metadata["homeagentPeopleV1"] as? JsonObject) ?: return null
        val chat = pv1["chat"]?.getStr() ?: return null
        val members = rosterMembers(metadata)
        // A field with a line break makes the roster unsignable, and this then returns null.
        val text = runCatching { rosterText(chat, signer.key, members) }.getOrNull() ?: return null
        // Admins are members flagged admin that have a key. As owner, the signer is never its own
        // admin.
        val admins = members
            .filter { it.admin && it.key != null && (!asOwner || it.key != signer.key) }
            .mapNotNull { it.key }.toSet()

        // Grants survive only for current admins. As owner, the signer's old grants are dropped
        // because they are re-signed just below.
        val kept = (pv1["grants"]?.getArr() ?: emptyList()).filter {
            get(it, "admin")?.getStr() in admins && (!asOwner || get(it, "owner")?.getStr() != signer.key)
        }
        // Sorting makes the grant list the same for the same admins.
        val mine = if (!asOwner) emptyList() else admins.sorted().map { admin ->
            jsonOf("admin" to admin, "owner" to signer.key, "sig" to signer.sign(grantText(chat, signer.key, admin)))
        }
        val grants = JsonArray(kept + mine)
        val roster = jsonOf("v" to 1, "by" to signer.key, "sig" to signer.sign(text))
        val m = metadata.toMutableMap()
        m["homeagentPeopleV1"] = JsonObject(pv1.toMutableMap().also { it["roster"] = roster; it["grants"] = grants })
        return JsonObject(m)
    }
}
