/*
 * Builds and parses invitation links to a table in two forms: a query-string app link, and a web
 * link that carries base64 JSON in its fragment. read turns either form back into a Link. One
 * secret from newSecret goes through derive with different role labels to give a lookup key, an
 * auth token, a signing seed and an AES key. The signing seed feeds verifyKey and prove, and the
 * AES key seals and opens a 32-byte data key.
 */
package com.zenmerex.app.core.games.tables

import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.ContentCipher
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.str
import java.net.URLDecoder
import java.net.URLEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Ссылки на чужую таблицу: ссылка приложения `zenmerex://table?…` и
 * веб-ссылка, у которой данные лежат во фрагменте после `#table=`.
 *
 * - `s`/`t` — сессия и идентификатор таблицы;
 * - `k` — секрет связи;
 * - `r` — relay;
 * - `n` — имя хоста;
 * - `g` — игра.
 */
object TableLinks {
    const val PREFIX = "zenmerex://table?"
    private const val WEB_KEY = "table="
    const val SERVER = "server"

    data class Link(
        val session: String,
        val table: String,
        val secret: String? = null,
        val relay: String? = null,
        val host: String? = null,
        val game: String? = null,
    )

    /**
     * Session, table, relay, host and game are URL-encoded, but k is appended as it stands. Null
     * fields are left out entirely.
     */
    fun appLink(l: Link): String = buildString {
        append(PREFIX).append("s=").append(enc(l.session)).append("&t=").append(enc(l.table))
        l.secret?.let { append("&k=").append(it) }
        l.relay?.let { append("&r=").append(enc(it)) }
        l.host?.let { append("&n=").append(enc(it)) }
        l.game?.let { append("&g=").append(enc(it)) }
    }

    fun webLink(l: Link, start: String = "https://tables.example/updates/start"): String {
        val payload = buildJsonObject {
            put("v", 1)
            put("s", l.session)
            put("t", l.table)
            l.secret?.let { put("k", it) }
            l.relay?.let { put("r", it) }
            l.host?.let { put("n", it) }
            l.game?.let { put("g", it) }
        }
        // The JSON text becomes bytes and then URL-safe base64, so it can sit after "#table=" in
        // the fragment.
        return "$start#$WEB_KEY${B64.encUrl(payload.toString().encodeToByteArray())}"
    }

    /** Разбирает ссылку приложения или веб-ссылку; при любой ошибке возвращает null. */
    fun read(text: String): Link? {
        // Surrounding whitespace is trimmed first, so a pasted link with a trailing newline still
        // matches a prefix.
        val value = text.trim()
        return runCatching {
            when {
                value.startsWith(PREFIX) -> {
                    // Each part is split at its first '=' only, so a value may itself contain '='.
                    // Parts without '=' are dropped, and for a repeated key toMap keeps the last
                    // value.
                    val query = value.removePrefix(PREFIX).split('&')
                        .mapNotNull { part ->
                            part.split('=', limit = 2).takeIf { it.size == 2 }
                                ?.let { it[0] to dec(it[1]) }
                        }.toMap()
                    // A missing or blank s or t rejects the whole link, while a k that fails
                    // isSecret only becomes null. Host and game are cut to 60 and 40 characters,
                    // so a 70-character host keeps its first 60.
                    Link(
                        session = query["s"]?.takeIf(String::isNotBlank) ?: return@runCatching null,
                        table = query["t"]?.takeIf(String::isNotBlank) ?: return@runCatching null,
                        secret = query["k"]?.takeIf(::isSecret),
                        relay = query["r"]?.takeIf(String::isNotBlank),
                        host = query["n"]?.take(60)?.takeIf(String::isNotBlank),
                        game = query["g"]?.take(40)?.takeIf(String::isNotBlank),
                    )
                }
                // Only the text after the first '#' is searched, and only its first '&'-separated
                // piece that begins with "table=" is used.
                value.startsWith("https://") && '#' in value -> {
                    val encoded = value.substringAfter('#').split('&')
                        .firstOrNull { it.startsWith(WEB_KEY) }
                        ?.removePrefix(WEB_KEY)
                        ?: return@runCatching null
                    val obj = HJson.parseToJsonElement(B64.decUrl(encoded).decodeToString()) as? JsonObject
                        ?: return@runCatching null
                    // content is compared as text, so both the number 1 and the string "1" pass.
                    // Any other or missing v yields null.
                    if ((obj["v"] as? JsonPrimitive)?.content != "1") return@runCatching null
                    Link(
                        session = obj["s"]?.str?.takeIf(String::isNotBlank) ?: return@runCatching null,
                        table = obj["t"]?.str?.takeIf(String::isNotBlank) ?: return@runCatching null,
                        secret = obj["k"]?.str?.takeIf(::isSecret),
                        relay = obj["r"]?.str?.takeIf(String::isNotBlank),
                        host = obj["n"]?.str?.take(60)?.takeIf(String::isNotBlank),
                        game = obj["g"]?.str?.take(40)?.takeIf(String::isNotBlank),
                    )
                }
                else -> null
            }
        }.getOrNull()
    }

    fun newSecret(): String = B64.encUrl(Crypto.randomBytes(32))
    /**
     * Accepts exactly 43 characters made of letters, digits, '-' and '_'.
     */
    fun isSecret(s: String): Boolean =
        s.length == 43 && s.all { it.isLetterOrDigit() || it == '-' || it == '_' }

    /**
     * The role label is the only part of the hashed input that changes, so each role gets a
     * different 32-byte value from the same secret.
     */
    private fun derive(secret: String, role: String): ByteArray =
        Crypto.sha256("zenmerex-table-link/$role\n$secret".encodeToByteArray())

    /** Ключ поиска, выведенный из секрета ссылки. */
    fun lookup(secret: String): String = B64.encUrl(derive(secret, "lookup"))

    fun auth(secret: String): String = B64.encUrl(derive(secret, "auth"))
    /**
     * Hashes the text of auth(secret) a second time, which gives a value that differs from the
     * token itself.
     */
    fun authHash(secret: String): String = B64.encUrl(Crypto.sha256(auth(secret).encodeToByteArray()))

    private fun signSecret(secret: String): ByteArray = derive(secret, "sign")
    fun verifyKey(secret: String): String = B64.enc(Crypto.boxPublicKey(signSecret(secret)))

    fun sealDataKey(secret: String, dataKey: ByteArray): String =
        ContentCipher.Aes(derive(secret, "key")).encrypt(
            buildJsonObject { put("k", B64.enc(dataKey)) },
        )

    /**
     * Returns null when decryption fails, "k" is missing, its base64 is invalid, or the decoded
     * key is not 32 bytes.
     */
    fun openDataKey(secret: String, sealed: String): ByteArray? =
        ContentCipher.Aes(derive(secret, "key")).decrypt(sealed)?.get("k")?.str
            ?.let { raw -> runCatching { B64.dec(raw) }.getOrNull() }
            ?.takeIf { it.size == 32 }

    /**
     * The signature covers moveText for this table, localId and the move as given. Adding "proof"
     * replaces any proof field already in move.
     */
    fun prove(move: JsonObject, table: String, localId: String, secret: String): JsonObject =
        JsonObject(
            move + ("proof" to JsonPrimitive(
                B64.encUrl(
                    Crypto.contentSign(
                        signSecret(secret),
                        TableFriends.moveText(table, localId, move).encodeToByteArray(),
                    ),
                ),
            )),
        )

    /**
     * URLEncoder uses form encoding, so a space becomes '+', and dec turns '+' back into a space.
     */
    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")
    private fun dec(value: String): String = URLDecoder.decode(value, "UTF-8")
}
