package com.zenmerex.app.core.text

/**
 * HTML from a file, shown "without network and scripts": a Content-Security-Policy at the top of
 * the page lets it load only its own files and inline data and styles, and runs no script.
 */
object HtmlOffline {
    private const val POLICY = "default-src 'none'; img-src 'self' data: blob:; media-src 'self' data: blob:; " +
        "style-src 'self' 'unsafe-inline'; font-src 'self' data:; form-action 'none'"

    private val opening = Regex("<head\\b[^>]*>|<html\\b[^>]*>|<!doctype\\b[^>]*>", RegexOption.IGNORE_CASE)

    /** [html] with the policy placed before anything the browser could load or run. */
    fun sealed(html: String): String {
        val meta = "<meta http-equiv=\"Content-Security-Policy\" content=\"$POLICY\">"
        // The policy goes right after the first <head>, <html> or doctype, so it precedes any
        // script or link; a fragment without them gets it in front.
        val at = opening.find(html)?.range?.last?.plus(1) ?: 0
        return html.substring(0, at) + meta + html.substring(at)
    }
}
