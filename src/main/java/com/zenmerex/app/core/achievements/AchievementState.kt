package com.zenmerex.app.core.achievements

import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The achievements record, stored at `@zenmerex/achievements/v1/state`.
 *
 * [extra] captures every top-level field this build does not read, and [toJson] writes them
 * back. A newer peer's field therefore passes through an older build untouched instead of being
 * silently deleted.
 */
data class AchievementState(
    // keyed by achievement id
    val earned: Map<String, Earned> = emptyMap(),
    val pomodoros: Map<String, Long> = emptyMap(),
    val days: Map<String, Long> = emptyMap(),
    // see Mark
    val marks: Map<String, Mark> = emptyMap(),
    // anything earned after this counts as fresh
    val openedAt: Long = 0,
    val updatedAt: Long = 0,
    // top-level fields this build does not understand, held verbatim so they round-trip
    val extra: Map<String, JsonElement> = emptyMap(),
) {
    /** True when an achievement was earned after [openedAt]. */
    val fresh: Boolean get() = earned.values.any { it.found > openedAt }

    fun toJson(): JsonObject = buildJsonObject {
        // Extra fields go in first so the known fields written after them replace any entry with
        // the same name.
        extra.forEach { (k, v) -> put(k, v) }
        put("v", 1)
        put("id", ID)
        put("earned", JsonObject(earned.mapValues { it.value.toJson() }))
        put("pomodoros", JsonObject(pomodoros.mapValues { JsonPrimitive(it.value) }))
        put("days", JsonObject(days.mapValues { JsonPrimitive(it.value) }))
        put("marks", JsonObject(marks.mapValues { it.value.toJson() }))
        put("openedAt", openedAt)
        put("updatedAt", updatedAt)
    }

    /**
     * The conflict rule: ids from either side are kept, earned entries are merged, the earliest
     * mark wins, counters take the smaller value per key and are then trimmed.
     */
    fun union(other: AchievementState): AchievementState = AchievementState(
        earned = (earned.keys + other.earned.keys).associateWith { id ->
            val a = earned[id]
            val b = other.earned[id]
            // When both sides hold an entry and merged gives null, our entry is kept.
            when {
                // The id comes from one side's keys, so when ours is missing the other side must
                // hold it.
                a == null -> other.earned.getValue(id)
                b == null -> a
                else -> a.merged(b) ?: a
            }
        },
        pomodoros = keepLatest(minOf(pomodoros, other.pomodoros), POMODOROS_KEPT),
        days = keepLatest(minOf(days, other.days), DAYS_KEPT),
        marks = (marks.keys + other.marks.keys).associateWith { id ->
            listOfNotNull(marks[id], other.marks[id]).minBy { it.at }
        },
        openedAt = maxOf(openedAt, other.openedAt),
        updatedAt = maxOf(updatedAt, other.updatedAt),
        // either side's unknown fields survive, preferring ours
        extra = other.extra + extra,
    )

    /**
     * On union, the mark with the smaller [at] wins, so whichever side recorded it first is kept.
     */
    data class Mark(
        val at: Long,
        val ref: String? = null,
        val assistant: String? = null,
    ) {
        // Null fields are left out rather than written as JSON null.
        fun toJson(): JsonObject = buildJsonObject {
            put("at", at)
            ref?.let { put("ref", it) }
            assistant?.let { put("assistant", it) }
        }

        companion object {
            /**
             * A mark without a numeric "at" is dropped entirely, since the return leaves from
             * itself.
             */
            fun from(json: JsonElement?): Mark? = json.obj?.let {
                Mark(
                    at = it["at"].long ?: return null,
                    ref = it["ref"].str,
                    assistant = it["assistant"].str,
                )
            }
        }
    }

    companion object {
        const val PREFIX = "@zenmerex/achievements/v1/"
        const val ID = "state"
        /**
         * The storage key is the prefix joined with the id written into the record.
         */
        const val KEY = PREFIX + ID

        /** Entries kept per counter map after a merge. */
        const val POMODOROS_KEPT = 1000
        const val DAYS_KEPT = 400

        /** The top-level fields this build understands; everything else goes to [extra]. */
        private val KNOWN = setOf(
            "v", "id", "earned", "pomodoros", "days", "marks", "openedAt", "updatedAt",
        )

        /** Per key, the smaller of the two values present. */
        private fun minOf(a: Map<String, Long>, b: Map<String, Long>): Map<String, Long> =
            (a.keys + b.keys).associateWith { key -> listOfNotNull(a[key], b[key]).min() }

        /** Keeps at most [max] entries, dropping those with the smallest values. */
        private fun keepLatest(m: Map<String, Long>, max: Int): Map<String, Long> =
            if (m.size <= max) m
            else m.entries.sortedBy { it.value }.takeLast(max).associate { it.key to it.value }

        /** Returns null, rather than a half-read document, for any version it does not know. */
        fun from(json: JsonElement?): AchievementState? {
            // A value that is not an object, or null, means there is no state to read.
            val o = json.obj ?: return null
            // Any other version, or a missing "v", yields null rather than a partial read.
            if (o["v"].long != 1L) return null
            return AchievementState(
                earned = o["earned"].obj
                    ?.mapNotNull { (id, ej) -> Earned.from(id, ej)?.let { id to it } }
                    ?.toMap().orEmpty(),
                pomodoros = fromLongs(o, "pomodoros"),
                days = fromLongs(o, "days"),
                marks = o["marks"].obj
                    ?.mapNotNull { (id, mj) -> Mark.from(mj)?.let { id to it } }
                    ?.toMap().orEmpty(),
                openedAt = o["openedAt"].long ?: 0,
                updatedAt = o["updatedAt"].long ?: 0,
                // fields this build does not read are kept as they are
                extra = o - KNOWN,
            )
        }

        /**
         * Entries whose value is not read as a number are skipped, not stored as zero.
         */
        private fun fromLongs(o: JsonObject, k: String): Map<String, Long> =
            o[k].obj?.mapNotNull { (key, v) ->
                v.long?.let { key to it }
            }?.toMap().orEmpty()
    }
}
