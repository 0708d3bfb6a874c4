package com.zenmerex.desktop.node

import androidx.compose.runtime.internal.StabilityInferred
import com.zenmerex.app.core.crypto.HJson
import java.io.File
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

@StabilityInferred(parameters = 0)
class NodeUpdater {
    companion object {
        // Returns null when node-update.json is missing or cannot be parsed.
        fun read(root: File): State? = try {
            // A top-level value that is not an object throws here and is caught below, so read
            // returns null rather than a partial State.
            val obj = HJson.parseToJsonElement(File(root, "node-update.json").readText()) as JsonObject
            fun str(o: JsonObject, k: String) = (o[k] as? JsonPrimitive)?.contentOrNull
            fun lng(o: JsonObject, k: String) = (o[k] as? JsonPrimitive)?.longOrNull

            State(
                bad = (obj["bad"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }?.toSet().orEmpty(),
                network = (obj["network"] as? JsonObject)?.mapNotNull { (h, v) ->
                    (v as? JsonPrimitive)?.longOrNull?.let { h to it }
                }?.toMap().orEmpty(),
                keep = (obj["keep"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }?.toSet().orEmpty(),
                before = str(obj, "before"),
                beforeOf = str(obj, "beforeOf"),
                goingBack = (obj["goingBack"] as? JsonPrimitive)?.contentOrNull == "true",
                trying = (obj["trying"] as? JsonObject)?.let { t ->
                    val v = str(t, "version") ?: return@let null
                    // Booleans are written as JSON true, whose content is "true", so the check
                    // here and for goingBack and failed also accepts the string "true". A missing
                    // "since" becomes 0.
                    Trying(v, str(t, "previous"), lng(t, "since") ?: 0L, (t["back"] as? JsonPrimitive)?.contentOrNull == "true")
                },
                rolledBack = (obj["rolledBack"] as? JsonObject)?.let { r ->
                    val v = str(r, "version") ?: return@let null
                    RolledBack(v, lng(r, "at") ?: 0L)
                },
                checkedAt = lng(obj, "checkedAt"),
                latest = str(obj, "latest"),
                phase = str(obj, "phase") ?: "idle",
                message = str(obj, "message"),
                progress = lng(obj, "progress")?.toInt(),
                takenAt = lng(obj, "takenAt"),
                failed = (obj["failed"] as? JsonPrimitive)?.contentOrNull == "true",
                waitingFor = (obj["waitingFor"] as? JsonArray)
                    ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList(),
            )
        } catch (_: Throwable) {
            null
        }

        fun write(root: File, s: State) {
            val obj = buildJsonObject {
                // "bad" is always written, even when empty. Sorting keeps the file byte-stable for
                // equal sets.
                putJsonArray("bad") { s.bad.sorted().forEach { add(JsonPrimitive(it)) } }
                // Empty maps, lists and false flags are left out. Read treats missing keys as
                // empty or false, so the round trip is unchanged.
                if (s.network.isNotEmpty()) putJsonObject("network") {
                    s.network.toSortedMap().forEach { (h, v) -> put(h, v) }
                }
                if (s.keep.isNotEmpty()) putJsonArray("keep") { s.keep.sorted().forEach { add(JsonPrimitive(it)) } }
                s.before?.let { put("before", it) }
                s.beforeOf?.let { put("beforeOf", it) }
                if (s.goingBack) put("goingBack", true)
                s.trying?.let { t ->
                    putJsonObject("trying") {
                        put("version", t.version)
                        t.previous?.let { put("previous", it) }
                        put("since", t.since)
                        if (t.goingBack) put("back", true)
                    }
                }
                s.rolledBack?.let { r -> putJsonObject("rolledBack") { put("version", r.version); put("at", r.at) } }
                s.checkedAt?.let { put("checkedAt", it) }
                s.latest?.let { put("latest", it) }
                // Phase is always written. Read falls back to "idle" only when it is absent.
                put("phase", s.phase)
                s.message?.let { put("message", it) }
                s.progress?.let { put("progress", it) }
                s.takenAt?.let { put("takenAt", it) }
                if (s.failed) put("failed", true)
                // Unlike bad and keep, waitingFor keeps its order and its duplicates.
                if (s.waitingFor.isNotEmpty()) putJsonArray("waitingFor") { s.waitingFor.forEach { add(JsonPrimitive(it)) } }
            }
            writeAtomically(File(root, "node-update.json"), obj.toString())
        }
    }
}
