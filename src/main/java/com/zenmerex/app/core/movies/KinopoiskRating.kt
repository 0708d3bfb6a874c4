package com.zenmerex.app.core.movies

/**
 * A resolved KinoPoisk rating: the score plus the number of votes.
 */
data class KinopoiskRating(
    /** Composed rating, e.g. "8,3". */
    val rating: String,
    /** Total number of votes, or null when unknown. */
    val votes: Long?,
) {
    /** "8,3 · 120 тыс. оценок" / just the rating when votes are unknown. */
    val line: String get() = rating + (votes?.let { " · ${voteWords(it)}" } ?: "")

    companion object {
        /** Millions → one decimal; thousands ≥10k → whole; below → one decimal thousand or units. */
        fun voteWords(n: Long): String = when {
            n >= 1_000_000 -> "${tenths(n, 1_000_000)} млн оценок"
            // Also truncates: 12_999 gives "12 тыс.".
            n >= 10_000 -> "${n / 1000} тыс. оценок"
            n >= 1_000 -> "${tenths(n, 1_000)} тыс. оценок"
            else -> "$n оценок"
        }

        // Truncates to tenths without rounding, uses a decimal comma and drops ",0": 1_250_000
        // gives "1,2", 1_999 at unit 1_000 gives "1,9", 2_000_000 gives "2".
        private fun tenths(value: Long, unit: Long): String =
            (value / (unit / 10) / 10.0).toString().replace('.', ',').removeSuffix(",0")
    }
}
