/*
 * Holds the node's desired configuration and stores it as a flat JSON object in a given directory.
 * write emits only the fields that are set or differ from their defaults. read rebuilds the object
 * with defaults for any missing field and returns null when the file cannot be read or parsed. The
 * tunnel route is not stored; it is derived from the saved link.
 */
package com.zenmerex.desktop.node

import com.zenmerex.app.core.crypto.hJson
import com.zenmerex.app.core.net.TunnelRoute
import java.io.File
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Desired node settings, persisted as node-settings.json.
 */
data class NodeSettings(
    val enabled: Boolean = false,
    /** Server to connect to. */
    val server: String? = null,
    /** Full outbound tunnel link, parsed into [route]. */
    val tunnelLink: String? = null,
    /** Own contour (broker+relay); null when not configured. */
    val contour: NodeContour? = null,
    /** Run a local tunnel relay. */
    val ownRelay: Boolean = false,
) {
    /**
     * Recomputed from tunnelLink on every access; null when no link is set.
     */
    val route: TunnelRoute? get() = tunnelLink?.let(TunnelRoute::parse)

    companion object {
        private const val FILE = "node-settings.json"

        // Any failure, such as a missing file, malformed JSON or a root that is not an object, is
        // caught and yields null instead of throwing.
        fun read(dir: File): NodeSettings? = runCatching {
            val o = hJson.parseToJsonElement(File(dir, FILE).readText()) as JsonObject
            val c = o["contour"] as? JsonObject
            NodeSettings(
                enabled = o.bool("enabled") ?: false,
                server = o.str("server"),
                tunnelLink = o.str("tunnelLink"),
                contour = c?.let {
                    // A contour without a relay is dropped. A missing broker gets a fixed default.
                    // The result is kept only if NodeContour.valid accepts it.
                    val relay = it.str("relay") ?: return@let null
                    NodeContour(it.str("broker") ?: "https://broker.example/contour", relay, it.str("stt"))
                        .takeIf(NodeContour::valid)
                },
                ownRelay = o.bool("ownRelay") ?: false,
            )
        }.getOrNull()

        fun write(dir: File, s: NodeSettings) {
            val json = buildJsonObject {
                put("enabled", s.enabled)
                s.server?.let { put("server", it) }
                s.tunnelLink?.let { put("tunnelLink", it) }
                s.contour?.let { c ->
                    put("contour", buildJsonObject {
                        put("broker", c.broker)
                        put("relay", c.relay)
                        c.stt?.let { put("stt", it) }
                    })
                }
                // enabled is always written and ownRelay only when true; read defaults both to
                // false. For example, NodeSettings() is written as just {"enabled":false} and
                // reads back equal.
                if (s.ownRelay) put("ownRelay", true)
            }
            writeAtomically(File(dir, FILE), json.toString())
        }
    }
}
