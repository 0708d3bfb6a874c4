package com.zenmerex.app.core.auth

/**
 * The same server is reachable on three origins: [OLD], [NEW] and [PUBLIC].
 * [current] maps the legacy origin to the live one; [original] and [same] let callers
 * recognise a URL in either form.
 */
object ServerMove {
    const val OLD = "https://legacy-server.example"
    const val NEW = "https://main-server.example"
    const val PUBLIC = "https://proxy-server.example"

    /** Map a stored (possibly legacy) server URL to the live origin. Unknown hosts pass through. */
    fun current(url: String): String =
        if (on(url, OLD)) NEW + url.removePrefix(OLD) else url

    /** The legacy form matching this URL, or the URL unchanged. */
    fun original(url: String): String {
        // NEW and PUBLIC both map to OLD, so same(NEW + "/x", PUBLIC + "/x") is true.
        val host = listOf(NEW, PUBLIC).firstOrNull { on(url, it) } ?: return url
        return OLD + url.removePrefix(host)
    }

    /** True when two URLs point at the same server in either form. */
    fun same(a: String, b: String): Boolean = original(a) == original(b)

    /**
     * The host must be followed by "/" or end the URL, so a longer host that starts with the same
     * text does not match.
     */
    private fun on(url: String, host: String): Boolean =
        url == host || url.startsWith("$host/")
}
