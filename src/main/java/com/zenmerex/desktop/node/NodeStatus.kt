/*
 * Records the node's last state, version, by and at values, and the local relay's state as one
 * flat JSON object in a given directory. write flattens the nested NodeHost state into top-level
 * keys and nests the relay state under "relay". read rebuilds both, returning null when the file
 * is unreadable or malformed or lacks a valid node phase. Relay data is optional both ways: it is
 * omitted when its phase is Off and becomes RelayHost.State() when absent or invalid.
 */
package com.zenmerex.desktop.node

import com.zenmerex.app.core.crypto.hJson
import java.io.File
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Node state, persisted as node-state.json. */
data class NodeStatus(
    val state: NodeHost.State,
    /** Version string, if known. */
    val version: String?,
    val by: String,
    val at: Long,
    /** State of the local tunnel relay; Off when none runs. */
    val relay: RelayHost.State = RelayHost.State(),
) {
    companion object {
        private const val FILE = "node-state.json"
        fun read(dir: File): NodeStatus? = runCatching {
            val o = hJson.parseToJsonElement(File(dir, FILE).readText()) as JsonObject
            // The return null inside the inline runCatching exits read itself, so a missing phase
            // gives null. An unknown phase name makes valueOf throw, which also ends as null.
            NodeStatus(
                state = NodeHost.State(
                    phase = NodeHost.Phase.valueOf(o.str("phase") ?: return null),
                    message = o.str("message"),
                    since = o.long("since") ?: 0,
                ),
                version = o.str("version"),
                by = o.str("by") ?: "?", at = o.long("at") ?: 0,
                relay = (o["relay"] as? JsonObject)?.let {
                    // A bad relay phase resets only the relay to RelayHost.State() and leaves the
                    // node status intact.
                    runCatching {
                        RelayHost.State(
                            phase = RelayHost.Phase.valueOf(it.str("phase") ?: "Off"),
                            message = it.str("message"), since = it.long("since") ?: 0,
                            version = it.str("version"),
                        )
                    }.getOrDefault(RelayHost.State())
                } ?: RelayHost.State(),
            )
        }.getOrNull()

        fun write(dir: File, s: NodeStatus) {
            val json = buildJsonObject {
                put("phase", s.state.phase.name)
                s.state.message?.let { put("message", it) }
                put("since", s.state.since)
                s.version?.let { put("version", it) }
                put("by", s.by); put("at", s.at)
                // An Off relay is not written; on read, the absent key becomes RelayHost.State().
                if (s.relay.phase != RelayHost.Phase.Off) {
                    put("relay", buildJsonObject {
                        put("phase", s.relay.phase.name)
                        s.relay.message?.let { put("message", it) }
                        put("since", s.relay.since)
                        s.relay.version?.let { put("version", it) }
                    })
                }
            }
            // The text goes to a temp file in the same directory first, so the old file is
            // replaced only after the full text is written.
            writeAtomically(File(dir, FILE), json.toString())
        }
    }
}
