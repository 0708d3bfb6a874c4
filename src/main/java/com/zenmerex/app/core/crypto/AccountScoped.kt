/*
 * Derives a separate 32-byte key for each kind from the account machine key. It uses that key to
 * seal JSON values into Base64 blobs, and to open them again. A blob holds a 0xA1 byte, a kind
 * byte, a random 24-byte nonce and a secretbox. seal and open must get the same machineKey and
 * kind, because the kind both selects the key and is checked in the header. openSecretString reads
 * a separate format with no header, keyed through deriveKey.
 */
package com.zenmerex.app.core.crypto

import kotlinx.serialization.json.JsonElement

/** Account-scoped key = first 32 bytes of HMAC-SHA512(machineKey, "happier:account_scoped:<type>:v1");
 *  blob = 0xA1, u8 kind, 24-byte nonce, secretbox. */
object AccountScoped {
    const val KIND_ACCOUNT_SETTINGS = 1
    const val KIND_AUTOMATION_TEMPLATE = 2
    const val KIND_CONNECTED_SERVICE_CREDENTIAL = 3
    const val KIND_PROVIDER_USAGE = 6
    const val KIND_PLAN_ITEM = 72
    const val KIND_INBOX_ITEM = 73
    const val KIND_PROFILE_CACHE = 74
    const val KIND_MOVIE_ITEM = 75
    const val KIND_MEMORY_TRACE = 76
    const val KIND_MEMORY_VOTE = 77
    const val KIND_MOVIE_PASS = 78
    const val KIND_FRIENDS_CACHE = 79
    const val KIND_GAME_ITEM = 80
    const val KIND_SEARCH_INDEX = 81
    const val KIND_ACHIEVEMENTS = 82
    const val KIND_VOICE_SAMPLE = 84
    const val KIND_TASK_ITEM = 85

    /**
     * Only these kinds have a key label. Any other kind passed to key, seal or open throws
     * IllegalStateException here, before any crypto runs.
     */
    private fun kindName(kind: Int) = when (kind) {
        KIND_ACCOUNT_SETTINGS -> "account_settings"
        KIND_AUTOMATION_TEMPLATE -> "automation_template_payload"
        KIND_CONNECTED_SERVICE_CREDENTIAL -> "connected_service_credential"
        6 -> "provider_account_usage_snapshot"
        7 -> "session_organization_display"
        KIND_PLAN_ITEM -> "zenmerex_plan_item"
        KIND_INBOX_ITEM -> "zenmerex_inbox_item"
        KIND_PROFILE_CACHE -> "zenmerex_profile_cache"
        KIND_MOVIE_ITEM -> "zenmerex_movie_item"
        KIND_MEMORY_TRACE -> "zenmerex_memory_trace"
        KIND_MEMORY_VOTE -> "zenmerex_memory_vote"
        KIND_MOVIE_PASS -> "zenmerex_movie_pass"
        KIND_FRIENDS_CACHE -> "zenmerex_friends_cache"
        KIND_GAME_ITEM -> "zenmerex_game_item"
        KIND_SEARCH_INDEX -> "zenmerex_search_index"
        KIND_ACHIEVEMENTS -> "zenmerex_achievements"
        KIND_VOICE_SAMPLE -> "zenmerex_voice_sample"
        KIND_TASK_ITEM -> "zenmerex_task_item"
        else -> error("unsupported kind $kind")
    }

    /**
     * The 64-byte HMAC output is cut to 32 bytes, the secretbox key size. Because the label
     * contains the kind name, each kind gets its own key.
     */
    fun key(machineKey: ByteArray, kind: Int): ByteArray =
        Crypto.hmacSha512(machineKey, "happier:account_scoped:${kindName(kind)}:v1".encodeToByteArray())
            .copyOfRange(0, 32)

    /** Open an account-scoped blob, or null. */
    fun open(b64: String, machineKey: ByteArray, kind: Int): JsonElement? {
        val raw = try { B64.dec(b64) } catch (_: Throwable) { return null }
        // 42 bytes is the 2 header bytes, the 24-byte nonce and the 16-byte secretbox tag, so a
        // shorter blob cannot hold even an empty payload. A wrong marker or kind returns null
        // before any decryption.
        if (raw.size < 42 || (raw[0].toInt() and 0xff) != 0xA1 || raw[1].toInt() != kind) return null
        // Bytes 2 to 25 are the nonce and the rest is the box. A null from secretboxOpen, such as
        // a wrong key or tampered data, makes open return null.
        val pt = Crypto.secretboxOpen(raw.copyOfRange(26, raw.size), raw.copyOfRange(2, 26), key(machineKey, kind))
            ?: return null
        return parseSerializedJson(pt.decodeToString())
    }

    /** Seal a JSON value into an account-scoped blob (B64). */
    fun seal(value: JsonElement, machineKey: ByteArray, kind: Int): String {
        val nonce = Crypto.randomBytes(24)
        val box = Crypto.secretboxSeal(HJson.encodeToString(JsonElement.serializer(), value).encodeToByteArray(), nonce, key(machineKey, kind))
        // kind.toByte() keeps only the low 8 bits, matching the one-byte kind field that open
        // checks.
        return B64.enc(byteArrayOf(0xA1.toByte(), kind.toByte()) + nonce + box)
    }

    /** Open a settings secret: 24-byte nonce followed by a secretbox. */
    fun openSecretString(c: String, machineKey: ByteArray): String? {
        val key = Crypto.deriveKey(machineKey, "Happy Settings Secrets", listOf("settings", "secrets", "v1"))
        val raw = try { B64.dec(c) } catch (_: Throwable) { return null }
        // 40 bytes is the 24-byte nonce plus the 16-byte tag, the smallest valid input.
        if (raw.size < 40) return null
        val pt = Crypto.secretboxOpen(raw.copyOfRange(24, raw.size), raw.copyOfRange(0, 24), key)
        return pt?.decodeToString()
    }
}
