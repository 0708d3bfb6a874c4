package com.zenmerex.app.core.auth

import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.crypto.hJson
import java.net.URI
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Saved servers — pure mapping. This layer keeps a *list* of credentials and one
 * *active* pick.
 *
 * Identity is derived from the **canonical** server and the machine's public key,
 * so adding a server you're already signed into matches the saved entry instead of
 * duplicating it. Re-adding an existing server refreshes its credentials and keeps
 * its name.
 */
object Accounts {

    /**
     * The same canonical server and box public key always give the same id: a SHA-256 over
     * "server|publicKey", base64url-encoded and cut to 12 characters.
     */
    fun idOf(c: Credentials): String = B64.encUrl(
        Crypto.sha256(
            "${ServerMove.original(AuthService.normalizeServerUrl(c.serverUrl))}|${B64.enc(Crypto.boxPublicKey(c.machineKey))}"
                .encodeToByteArray(),
        ),
    ).take(12)

    fun defaultName(url: String): String {
        // Uses the raw url when no host can be parsed.
        val host = runCatching { URI(AuthService.normalizeServerUrl(url)).host }.getOrNull() ?: url
        // Strip common subdomain prefixes; fall back to the full host if nothing remains.
        return host.removePrefix("www.").removePrefix("agent.").removePrefix("happier.").ifBlank { host }
    }

    /** A saved account viewed as a labelled server entry. */
    fun entry(a: SavedAccount): ServerEntry = ServerEntry(a.id, a.name, a.credentials.serverUrl)

    private fun moved(c: Credentials) = c.copy(serverUrl = AuthService.normalizeServerUrl(c.serverUrl))

    fun toJson(list: List<SavedAccount>, activeId: String?): String = hJson.encodeToString(
        JsonElement.serializer(),
        buildJsonObject {
            if (activeId != null) put("active", activeId)
            put(
                "accounts",
                JsonArray(
                    list.map {
                        buildJsonObject {
                            put("id", it.id)
                            put("name", it.name)
                            put("serverUrl", it.credentials.serverUrl)
                            put("token", it.credentials.token)
                            put("machineKey", B64.enc(it.credentials.machineKey))
                            put("method", it.credentials.method)
                            it.credentials.identity?.let { v -> put("identity", v) }
                        }
                    },
                ),
            )
        },
    )

    fun fromJson(json: String): Pair<List<SavedAccount>, String?> {
        val o = hJson.parseToJsonElement(json).jsonObject
        // A malformed entry is dropped on its own, and a missing accounts array gives an empty
        // list; JSON that fails to parse still throws.
        val list = (o["accounts"] as? JsonArray)?.mapNotNull { e ->
            runCatching {
                val a = e as JsonObject
                val c = moved(
                    Credentials(
                        serverUrl = a["serverUrl"]!!.jsonPrimitive.content,
                        token = a["token"]!!.jsonPrimitive.content,
                        machineKey = B64.dec(a["machineKey"]!!.jsonPrimitive.content),
                        method = a["method"]?.jsonPrimitive?.contentOrNull ?: "app",
                        identity = a["identity"]?.jsonPrimitive?.contentOrNull,
                    ),
                )
                // Entries without an id or name get the derived id and the default host name.
                val id = a["id"]?.jsonPrimitive?.contentOrNull ?: idOf(c)
                SavedAccount(id, a["name"]?.jsonPrimitive?.contentOrNull ?: defaultName(c.serverUrl), c)
            }.getOrNull()
        }.orEmpty()
        // The active id is returned as stored and is not checked against the list.
        return list to o["active"]?.jsonPrimitive?.contentOrNull
    }

    /** Add or refresh [signedIn]; returns the updated list and the saved entry. */
    fun upsert(list: List<SavedAccount>, signedIn: Credentials): Pair<List<SavedAccount>, SavedAccount> {
        // The id is computed from the normalized credentials so it matches ids from fromJson; an
        // existing entry with this id is refreshed rather than duplicated.
        val id = idOf(moved(signedIn))
        val prev = list.find { it.id == id }
        // A sign-in without an identity keeps the one already saved for this id.
        val c = moved(signedIn).let { if (it.identity == null) it.copy(identity = prev?.credentials?.identity) else it }
        val saved = SavedAccount(id, prev?.name ?: defaultName(c.serverUrl), c)
        // A refreshed entry keeps its position and name; a new one is appended.
        return (if (prev != null) list.map { if (it.id == id) saved else it } else list + saved) to saved
    }
}
