package com.zenmerex.app.core.movies

import com.zenmerex.app.core.crypto.Crypto

/**
 * A film looked at and put back, because neither would do yet.
 *
 * Deliberately an **exclusion**, never a preference: a film passed on is
 * hidden for a while.
 *
 * ### Every pass is a pause
 * Nothing here is ever final, including the first one. Each further pass hides
 * the film for longer, up to [LONGEST_MS].
 *
 * ### Replaceable by record
 * One record per film, carrying its own clock.
 */
data class MoviePass(
    val key: String,
    val at: Long,
    val updatedAt: Long,
    /** How many times it has been passed on. */
    val count: Int = 1,
) {
    val id: String get() = idOf(key)

    /** Whether the film is still within its pause at [now]; a chosen film counts as passed once. */
    fun hides(now: Long, chosen: Boolean = false): Boolean {
        // A chosen film always gets the base pause, whatever its count.
        val turnedAway = if (chosen) 1 else count
        return now - at < pause(turnedAway)
    }

    companion object {
        const val BASE_MS = 3 * 24 * 60 * 60_000L

        /** Long, never forever. */
        const val LONGEST_MS = 365 * 24 * 60 * 60_000L

        /**
         * Every pass is four times longer than the last, capped at [LONGEST_MS]:
         * days, then weeks, then months, then a year.
         */
        fun pause(count: Int): Long {
            var ms = BASE_MS
            // With a base of three days: 3, 12, 48, then 192 days, and a fifth pass would give
            // 768, capped to 365. Bounding the repeats keeps counts of zero or less at the base
            // pause.
            repeat((count - 1).coerceIn(0, 8)) { ms = (ms * 4).coerceAtMost(LONGEST_MS) }
            return ms
        }

        /**
         * The id depends only on the key, so every device files the same film under the same
         * record: 16 bytes as 32 lowercase hex characters.
         */
        fun idOf(key: String): String =
            Crypto.sha256(key.encodeToByteArray()).take(16).joinToString("") { "%02x".format(it) }
    }
}
