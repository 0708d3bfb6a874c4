package com.zenmerex.app.core.net

/** The exported inbound-tunnel route: everything the phone needs to reach the node. */
data class TunnelRoute(
    val host: String,   // the node's tunnel host name, lowercased
    val broker: String, // the broker origin, e.g. "https://broker.example"
    val nodeId: String, // the node's id (26 chars of lowercase base32)
    val pin: String,    // base64 of the node's 32-byte pin
) {
    /** Encode as an importable link. */
    fun link(): String =
        "zenmerex://node?host=${formEncode(host)}&broker=${formEncode(broker)}" +
            "&node=${formEncode(nodeId)}&pin=${formEncode(pin)}"

    companion object {
        /** Parse a link back into a route, or null if it isn't one. */
        fun parse(text: String): TunnelRoute? = runCatching {
            val s = text.trim()
            // Whitespace around a pasted link is ignored, but the scheme and path must match
            // exactly.
            if (!s.startsWith("zenmerex://node?")) return null
            // Keys are not decoded. A part without '=' maps to "", and a repeated key keeps its
            // last value.
            val q = s.substringAfter('?').split('&').associate { part ->
                part.substringBefore('=') to formDecode(part.substringAfter('=', ""))
            }
            // The link content is untrusted: validate the shape of every field and reject
            // (return null) on anything malformed.
            val broker = (q["broker"] ?: return null).trimEnd('/')
            // Only http and https origins are accepted, and trailing slashes have already been
            // trimmed.
            if (!(broker.startsWith("https://") || broker.startsWith("http://"))) return null
            val node = q["node"] ?: return null
            if (!node.matches(Regex("[a-z2-7]{26}"))) return null // the RFC-4648 lowercase base32 alphabet
            val pin = q["pin"] ?: return null
            // A pin that fails to decode counts as 0 bytes. 32 bytes is 44 base64 chars with
            // padding, or 43 without.
            if (runCatching { BASE64.decode(pin).size }.getOrDefault(0) != 32) return null
            val host = (q["host"] ?: return null).lowercase()
            if (host.isBlank()) return null
            TunnelRoute(host = host, broker = broker, nodeId = node, pin = pin)
        }.getOrNull()
    }
}
