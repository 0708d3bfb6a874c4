package com.zenmerex.desktop

/**
 * Detects a copied picture address in pasted rich text or plain text, such as the `src` of an
 * `<img>` element. This object performs classification only and never fetches the address.
 */
object ImageAddress {

    /** True when [text] is, on its own, one address (http(s), data, or file). Pure and testable. */
    fun isLone(text: String): Boolean {
        val t = text.trim()
        // Inner whitespace means several tokens, so the text is not one lone address.
        if (t.isEmpty() || t.any { it.isWhitespace() }) return false
        return listOf("http://", "https://", "data:", "file:").any { t.startsWith(it, ignoreCase = true) }
    }

    /**
     * Only the first img is examined. The closing quote must match the opening one, so an unquoted
     * src never matches.
     */
    private val img = Regex("""<img\b[^>]*?\bsrc\s*=\s*(["'])(.*?)\1""", RegexOption.IGNORE_CASE)

    // A URL that names an image, copied as bare text rather than an `<img>` element.
    private val pictureLink = Regex("""(?i)https?://\S+\.(?:png|jpe?g|gif|webp|bmp|avif)(?:[?#]\S*)?""")

    /** The picture address an HTML fragment refers to, decoded, or null when it names none. A
     *  fragment containing a link (`<a … href=...>`) yields no address. Safe on null input. */
    fun pastedPicture(html: String?): String? {
        // Any href anywhere rejects the fragment, even when it also holds an img.
        if (html != null && Regex("""<a\b[^>]*\bhref""", RegexOption.IGNORE_CASE).containsMatchIn(html)) {
            return null
        }
        return of(html, null)
    }

    /** The picture address carried by the paste, decoded, or null when it carries none. */
    fun of(html: String?, text: String?): String? {
        if (html != null) img.find(html)?.let { m ->
            val src = unescape(m.groupValues[2]).trim()
            // A file: or relative src falls through to the plain text.
            if (fetchable(src)) return src
        }
        text?.trim()?.let { s ->
            if (pictureLink.matches(s) || s.startsWith("data:image/", ignoreCase = true)) return s
        }
        return null
    }

    private fun fetchable(src: String): Boolean =
        listOf("http://", "https://", "data:image/").any { src.startsWith(it, ignoreCase = true) }

    /**
     * &amp; is decoded last, so "&amp;lt;" becomes "&lt;", not "<".
     */
    private fun unescape(s: String): String = s
        .replace("&quot;", "\"")
        .replace("&#39;", "'")
        .replace("&lt;", "<")
        .replace("&gt;", ">")
        .replace("&amp;", "&")
}
