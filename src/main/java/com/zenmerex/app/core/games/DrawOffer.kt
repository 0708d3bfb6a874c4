package com.zenmerex.app.core.games

import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * A pending draw offer: one side has proposed a draw.
 *
 * Wire-shape integrity: [extra] keeps every field beyond
 * `{ side, ply, at }` so a round-trip doesn't drop them.
 */
data class DrawOffer(
    /** The side that proposed the draw. */
    val side: Side,
    /** The ply the offer was made at. */
    val ply: Int,
    val at: Long,
    /** Unknown trailing fields, preserved for round-trip. */
    val extra: Map<String, JsonElement> = emptyMap(),
) {
    companion object {
        fun from(json: JsonElement?): DrawOffer? {
            val o = json.obj ?: return null
            // Without a recognised side there is no offer: the whole value reads as null. Missing
            // ply or at fall back to 0 instead.
            val side = Side.of(o["side"].str) ?: return null
            return DrawOffer(
                side = side,
                ply = o["ply"].long?.toInt() ?: 0,
                at = o["at"].long ?: 0,
                extra = o - setOf("side", "ply", "at"),
            )
        }
    }

    fun toJson(): JsonObject {
        // Start from the preserved extras so the three named fields written after them always win
        // over any same-named key.
        val m = extra.toMutableMap()
        m["side"] = JsonPrimitive(side.key)
        m["ply"] = JsonPrimitive(ply)
        m["at"] = JsonPrimitive(at)
        return JsonObject(m)
    }
}
