package com.zenmerex.app.core.model

import kotlin.math.abs
import kotlin.math.roundToLong
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/**
 * The per-chat spend record stored in a message's metadata: active time, cost,
 * share of the weekly quota and an optional time norm.
 */
data class ChatSpend(
    val activeMs: Long,
    val usd: Double,
    val weekPct: Double?,
    val normLabel: String?,
    val normMs: Long?,
    val stopped: Boolean,
    val unpriced: Boolean = false,
    val local: Boolean = false
) {
    /** "2 ч 5 мин из 3 ч · $3,90 · 14 % недели". */
    val line: String
        get() = buildString {
            append(duration(activeMs))
            if (normMs != null) append(" из ").append(duration(normMs))
            when {
                local -> append(" · без лимита")
                // An unpriced record with zero usd shows no cost. A positive amount is shown as a
                // lower bound.
                unpriced && usd > 0.0 -> append(" · от ").append(money(usd))
                !unpriced -> append(" · ").append(money(usd))
            }
            if (weekPct != null && !local) append(" · ").append(week(weekPct))
        }

    /** True when activeMs ≥ 2× norm. */
    val overNorm: Boolean
        get() = normMs != null && activeMs >= normMs * 2

    companion object {
        const val METADATA_KEY = "homeagentSpendV1"
        private const val DOLLAR = "$"

        // A finite, non-string JSON number, or null.
        private fun JsonElement?.numOrNaN(): Double? = (this as? JsonPrimitive)?.let { p ->
            if (p.isString) return@let null
            val n = p.doubleOrNull ?: return@let null
            // abs(NaN) <= MAX_VALUE is false, so NaN and both infinities become null.
            if (abs(n) <= Double.MAX_VALUE) n else null
        }

        /** Parses the spend record, or null if absent, malformed or of an unknown version. */
        fun of(metadata: JsonElement?): ChatSpend? {
            val o = get(metadata, METADATA_KEY) ?: return null
            // A string "1" gives null here, so the record is rejected.
            if (get(o, "v").numOrNaN() != 1.0) return null
            val activeMs = get(o, "activeMs").numOrNaN() ?: return null
            val usd = get(o, "usd").numOrNaN() ?: return null
            // A missing or non-positive ms means no norm.
            val normMs = get(get(o, "norm"), "ms").numOrNaN()?.takeIf { it > 0.0 }
            return ChatSpend(
                activeMs = activeMs.coerceAtLeast(0.0).toLong(),
                usd = usd.coerceAtLeast(0.0),
                weekPct = get(o, "weekPct").numOrNaN()?.coerceAtLeast(0.0),
                // The label is only read when the norm is present.
                normLabel = normMs?.let { get(get(o, "norm"), "label").str },
                normMs = normMs?.toLong(),
                stopped = get(o, "stoppedAt").numOrNaN() != null,
                unpriced = get(o, "unpriced").bool == true,
                local = get(o, "local").bool == true
            )
        }

        /** "2 ч 5 мин" / "25 мин" / "4 ч". */
        fun duration(ms: Long): String {
            // Rounds to the nearest minute: 89 999 ms shows as 1 мин, 90 000 ms as 2 мин.
            val minutes = (ms / 60_000.0).roundToLong().coerceAtLeast(0)
            val h = minutes / 60
            val m = minutes % 60
            return when {
                h == 0L -> "$m мин"
                m == 0L -> "$h ч"
                else -> "$h ч $m мин"
            }
        }

        /** "$3,9" / "$12". */
        fun money(usd: Double): String = DOLLAR + when {
            // From $10 up, whole dollars: 12.6 shows as $13. A value like 9.96 rounds to one place
            // and also shows as $10.
            usd >= 10 -> usd.roundToLong().toString()
            usd >= 1 -> decimals(usd, 1)
            else -> decimals(usd, 2)
        }

        /** "14 % недели". */
        fun week(pct: Double): String = when {
            // Tiny shares show as "<0,1" rather than rounding to 0.
            pct < 0.1 -> "<0,1 % недели"
            pct < 10 -> "${decimals(pct, 1)} % недели"
            else -> "${pct.roundToLong()} % недели"
        }

        // Rounded decimal at a fixed precision with a comma separator, trailing zeros trimmed.
        private fun decimals(v: Double, places: Int): String {
            val scale = if (places == 1) 10L else 100L
            val scaled = (v * scale).roundToLong()
            val whole = scaled / scale
            val frac = scaled % scale
            if (frac == 0L) return "$whole"
            // The padding keeps a leading zero: 0.05 scales to 5, which gives "0,05". For 3.90, 90
            // trims to "9", giving "3,9".
            val digits = frac.toString().padStart(places, '0').trimEnd('0')
            return "$whole,$digits"
        }
    }
}
