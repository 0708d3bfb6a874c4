package com.zenmerex.app.core.push

/**
 * The session and server URL carried in a push's `zenmerex` envelope.
 */
data class PushOpen(val sessionId: String, val serverUrl: String?) {
    companion object {
        /**
         * Accepts only wire v1 with a non-blank sessionId. A mismatched or
         * missing `v` is malformed (null). A blank serverUrl is treated as absent.
         */
        fun of(payload: Map<*, *>): PushOpen? {
            val h = payload["zenmerex"] as? Map<*, *> ?: return null
            // Compares via toString, so a numeric 1 and the string "1" both pass, while 1.0
            // becomes "1.0" and is rejected.
            if (h["v"]?.toString() != "1") return null
            // A sessionId that is not a String is rejected like a blank one.
            val sessionId = (h["sessionId"] as? String)?.takeIf { it.isNotBlank() } ?: return null
            val serverUrl = (h["serverUrl"] as? String)?.takeIf { it.isNotBlank() }
            return PushOpen(sessionId, serverUrl)
        }

        /** A server-sent test push (`kind: "test"`). */
        fun isTrial(payload: Map<*, *>): Boolean =
            (payload["zenmerex"] as? Map<*, *>)?.get("kind") == "test"

        /** Compares server URLs ignoring trailing slashes. */
        fun sameServer(serverUrl: String, accountUrl: String): Boolean =
            serverUrl.trimEnd('/') == accountUrl.trimEnd('/')
    }
}
