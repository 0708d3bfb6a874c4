package com.zenmerex.app.core.people

import com.zenmerex.app.core.auth.DevicePairing
import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.HJson
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Friend invite link: `zenmerex://friend?v=1#<b64url(JsonObject)>`.
 *
 * The payload carries the sender's identity (name/username/key), their
 * homes, an optional expiry, an optional invite code and an optional intro.
 */
object FriendInvite {
    private const val PREFIX = "zenmerex://friend?v=1#"
    /** Fragment key of the same payload on a web landing link. */
    private const val WEB_KEY = "friend="

    data class Home(
        val relay: String? = null,
        val node: String? = null,
        val broker: String? = null,
        val pin: String? = null,
    ) {
        fun json(): JsonObject = JsonObject(buildMap {
            relay?.let { put("relay", JsonPrimitive(it)) }
            node?.let { put("node", JsonPrimitive(it)) }
            broker?.let { put("broker", JsonPrimitive(it)) }
            pin?.let { put("pin", JsonPrimitive(it)) }
        })
    }

    data class Card(
        val key: String,
        val name: String,
        val username: String?,
        val homes: List<Home>,
        val expiresAt: Long? = null,
        /** Optional invite code carried along with the card. */
        val invite: String? = null,
        /** Optional short intro text. */
        val intro: String? = null,
    ) {
        /**
         * This is the first relay found across homes, which may not be in the first home.
         */
        val relay: String? get() = homes.firstNotNullOfOrNull { it.relay }

        /**
         * A null expiry never expires. At exactly expiresAt the card is still valid; it expires
         * only once now is past it, in the same milliseconds as System.currentTimeMillis.
         */
        fun expired(now: Long = System.currentTimeMillis()): Boolean =
            expiresAt != null && now > expiresAt

        /**
         * The JSON keys "user" and "exp" differ from the property names; parse reads these same
         * keys.
         */
        private fun payload(): String =
            B64.encUrl(JsonObject(buildMap {
                put("v", JsonPrimitive(1))
                put("key", JsonPrimitive(key))
                put("name", JsonPrimitive(name))
                username?.let { put("user", JsonPrimitive(it)) }
                put("homes", JsonArray(homes.map(Home::json)))
                expiresAt?.let { put("exp", JsonPrimitive(it)) }
                invite?.let { put("invite", JsonPrimitive(it)) }
                intro?.let { put("intro", JsonPrimitive(it)) }
            }).toString().encodeToByteArray())

        fun link(): String = PREFIX + payload()

        /** Web landing twin: the same payload in the fragment of a web URL. */
        fun webLink(start: String = "https://invite.example/updates/start"): String =
            "$start#$WEB_KEY${payload()}"
    }

    /** Parse the scanned/opened link; null for anything else (never throws). */
    fun parse(text: String): Card? = runCatching {
        val raw = text.trim()
        // In a web link, the fragment is split on '&' and the first part starting with "friend="
        // holds the payload.
        val encoded = when {
            raw.startsWith(PREFIX) -> raw.removePrefix(PREFIX)
            // Web landing: https://host/...#friend=<payload>
            raw.startsWith("https://") && '#' in raw -> raw.substringAfter('#')
                .split('&').firstOrNull { it.startsWith(WEB_KEY) }
                ?.removePrefix(WEB_KEY) ?: return@runCatching null
            else -> return@runCatching null
        }
        // A payload that is not a JSON object throws here, and runCatching turns that into null.
        val obj = HJson.parseToJsonElement(B64.decUrl(encoded).decodeToString()) as JsonObject
        // Only version 1 is accepted. A missing "v", a string "1" or any other number rejects the
        // whole card rather than guessing the format.
        if ((obj["v"] as? JsonPrimitive)?.longOrNull != 1L) return@runCatching null
        val key = PeopleKeys.normalize(str(obj["key"])) ?: return@runCatching null
        // The name is capped at 128 characters after normalizing; a blank result rejects the card.
        val name = str(obj["name"])?.let(People::normalizeName)?.take(128)?.takeIf(String::isNotBlank)
            ?: return@runCatching null
        // An invalid username is dropped instead of rejecting the card. If no home keeps a relay
        // or node, the whole card is rejected.
        Card(
            key = key,
            name = name,
            username = str(obj["user"])?.let(People::normalizeUsername)
                ?.takeIf { People.usernameProblem(it) == null },
            homes = ((obj["homes"] as? JsonArray).orEmpty()).mapNotNull { e ->
                val home = Home(
                    relay = str(e.get("relay"))?.trimEnd('/')?.takeIf(DevicePairing::serverOrigin),
                    node = str(e.get("node"))?.takeIf { it.matches(Regex("[a-z2-7]{26}")) },
                    broker = str(e.get("broker")),
                    pin = str(e.get("pin")),
                )
                // A home without any delivery address is useless — drop it
                home.takeIf { it.relay != null || it.node != null }
            }.ifEmpty { return@runCatching null },
            expiresAt = (obj["exp"] as? JsonPrimitive)?.longOrNull,
            invite = str(obj["invite"])?.trim()?.take(64)?.takeIf { it.isNotBlank() },
            intro = str(obj["intro"])?.take(128),
        )
    }.getOrNull()

    /**
     * An array element that is not an object yields null for every field, so that home is dropped.
     */
    private fun JsonElement.get(k: String): JsonElement? = (this as? JsonObject)?.get(k)

    /**
     * Only JSON strings count, so a number or boolean field reads as absent.
     */
    private fun str(e: JsonElement?): String? =
        (e as? JsonPrimitive)?.takeIf { it.isString }?.content

    /** True when the invite carries this person's key and their card is valid. */
    fun matches(card: Card, person: People.Person): Boolean =
        person.key != null && person.key == card.key && person.card?.valid == true
}
