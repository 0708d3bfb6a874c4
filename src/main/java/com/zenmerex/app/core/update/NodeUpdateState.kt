/*
 * Holds a snapshot of a node's update progress and turns it into a stored string and back. toValue
 * writes the fields as a JSON object marked "v":1, and B64.enc encodes its UTF-8 bytes. fromValue
 * reverses this and returns null for anything it cannot read. stateKey and askKey build
 * per-machine storage key names.
 */
package com.zenmerex.app.core.update

import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.HJson
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Stav aktualizace uzlu, ukládaný jako JSON zakódovaný do Base64. `v` je verze formátu (čteme jen 1,
 * jiné zahazujeme).
 */
data class NodeUpdateState(
    val version: String?,
    val latest: String?,
    val phase: String = "idle",
    val message: String? = null,
    val progress: Int? = null,
    val checkedAt: Long? = null,
    val trying: Boolean = false,
    val at: Long = 0,
    val failed: Boolean = false,
    val waitingFor: List<String> = emptyList(),
    val held: String? = null,
    val heldForNetwork: Boolean = false,
    val previous: String? = null,
    val goingBack: Boolean = false,
) {
    /** Aktualizace probíhá: fáze je mezi aktivními, nebo běží zkušební verze. */
    val active: Boolean get() = phase in ACTIVE_PHASES || trying

    /**
     * Only phase, trying and at are always written. Null fields, false flags and an empty
     * waitingFor are left out, and fromValue's defaults restore them. Example: a default state
     * with version "1.2" gives {"v":1,"version":"1.2","phase":"idle","trying":false,"at":0}.
     */
    fun toValue(): String = B64.enc(
        buildJsonObject {
            // Format marker checked by fromValue; any value other than 1 makes the whole value
            // unreadable.
            put("v", 1)
            version?.let { put("version", it) }
            latest?.let { put("latest", it) }
            put("phase", phase)
            message?.let { put("message", it) }
            progress?.let { put("progress", it) }
            checkedAt?.let { put("checkedAt", it) }
            put("trying", trying)
            put("at", at)
            // Written only when true; a missing key reads back as false.
            if (failed) put("failed", true)
            if (waitingFor.isNotEmpty()) put("waitingFor", buildJsonArray { waitingFor.forEach { add(JsonPrimitive(it)) } })
            held?.let { put("held", it) }
            if (heldForNetwork) put("heldForNetwork", true)
            previous?.let { put("previous", it) }
            if (goingBack) put("goingBack", true)
        }.toString().encodeToByteArray(),
    )

    companion object {
        // The machine id is appended, so each machine gets its own key.
        fun stateKey(machineId: String) = "zenmerex.nodeUpdateState.v1.$machineId"
        fun askKey(machineId: String) = "zenmerex.nodeUpdateAsk.v1.$machineId"

        // Any phase outside this set, including "idle", counts as inactive unless trying is set.
        private val ACTIVE_PHASES = setOf(
            "downloading", "waiting-link", "waiting", "waiting-modules", "installing", "trying",
        )

        /** Dekóduje hodnotu z [toValue]; při chybě nebo jiné verzi formátu vrací null. */
        fun fromValue(value: String): NodeUpdateState? = runCatching {
            // Bad Base64, invalid JSON or a non-object root throws, and runCatching turns that
            // into null.
            val o = HJson.parseToJsonElement(B64.dec(value).decodeToString()) as JsonObject
            if ((o["v"] as? JsonPrimitive)?.longOrNull != 1L) return@runCatching null
            // Booleans are also read through this as their text content and compared with "true".
            fun s(k: String) = (o[k] as? JsonPrimitive)?.contentOrNull
            // Missing keys fall back to the same defaults as the constructor, e.g. phase "idle"
            // and at 0.
            NodeUpdateState(
                version = s("version"), latest = s("latest"),
                phase = s("phase") ?: "idle", message = s("message"),
                progress = (o["progress"] as? JsonPrimitive)?.intOrNull,
                checkedAt = (o["checkedAt"] as? JsonPrimitive)?.longOrNull,
                trying = s("trying") == "true",
                at = (o["at"] as? JsonPrimitive)?.longOrNull ?: 0L,
                failed = s("failed") == "true",
                waitingFor = (o["waitingFor"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                    ?: emptyList(),
                held = s("held"),
                heldForNetwork = s("heldForNetwork") == "true",
                previous = s("previous"), goingBack = s("goingBack") == "true",
            )
        }.getOrNull()
    }
}
