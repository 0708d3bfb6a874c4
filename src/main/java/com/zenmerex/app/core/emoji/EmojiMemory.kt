package com.zenmerex.app.core.emoji

/**
 * Pure string logic behind the emoji picker's "remember my choices".
 * Two preferences share one encoding style, both keyed by the
 * codepoint-joined string as emitted:
 *
 * Recents are a space-delimited MRU of codepoints. Skin tones are
 * space-delimited `family=toned` entries — the toned variants actually used.
 */
object EmojiMemory {

    const val RECENT_MAX = 32

    fun recent(saved: String): List<String> =
        saved.split(' ').filter { it.isNotEmpty() }

    /** Put [emoji] at the front of the MRU unless already present, capped at [RECENT_MAX]. */
    fun used(saved: String, emoji: String): String {
        val current = recent(saved)
        // An emoji already in the list keeps its place rather than moving to the front; the result
        // is still re-joined, dropping stray blanks.
        if (emoji in current) return current.joinToString(" ")
        // With 32 entries, adding a new one drops the oldest from the end.
        return (listOf(emoji) + current).take(RECENT_MAX).joinToString(" ")
    }

    /** family → toned codepoints, as persisted. */
    fun tones(saved: String): Map<String, String> =
        saved.split(' ')
            .mapNotNull { entry ->
                entry.split('=', limit = 2)
                    .takeIf { it.size == 2 && it[0].isNotEmpty() && it[1].isNotEmpty() }
                    ?.let { it[0] to it[1] }
            }
            .toMap()

    /**
     * The map after rendering [base] toned as [variant]. Choosing the base
     * itself removes the entry rather than storing a no-op.
     */
    fun toned(saved: String, base: String, variant: String): String {
        // The old entry is removed first, so a new variant replaces it and picking the base leaves
        // no entry.
        val updated = tones(saved) - base + (if (variant != base) mapOf(base to variant) else emptyMap())
        return updated.entries.joinToString(" ") { it.key + "=" + it.value }
    }
}
