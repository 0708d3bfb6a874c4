package com.zenmerex.app.core.games

import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * One entry of a game's move list, read from and written to JSON. Fields other
 * than `m`, `at` and `by` are kept in [extra].
 */
data class GameMoveEntry(
    val m: String,
    val at: Long,
    val by: String? = null,
    /** Fields other than `m`, `at` and `by`, kept as they are. */
    val extra: Map<String, JsonElement> = emptyMap(),
) {
    fun toJson(): JsonObject = JsonObject(
        buildMap {
            // Extra goes in first so that m, at and by replace any same-named keys it holds.
            putAll(extra)
            put("m", JsonPrimitive(m))
            put("at", JsonPrimitive(at))
            // A null by also drops any `by` left in extra, so no stale value is written.
            if (by != null) put("by", JsonPrimitive(by)) else remove("by")
        },
    )

    companion object {
        /** Returns null for non-objects and for entries without `m`. */
        fun from(json: JsonElement?): GameMoveEntry? {
            val obj = json.obj ?: return null
            val m = obj["m"].str ?: return null
            return GameMoveEntry(
                m = m,
                at = obj["at"].long ?: 0L,
                by = obj["by"].str,
                extra = obj - setOf("m", "at", "by"),
            )
        }
    }
}
