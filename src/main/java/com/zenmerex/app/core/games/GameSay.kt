package com.zenmerex.app.core.games

import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// GameSay — a remark made during play. [extra] keeps any other stored fields, such as the `end` flag.
data class GameSay(
    val side: Side,
    val text: String,
    val ply: Int,
    val at: Long,
    val extra: Map<String, JsonElement> = emptyMap(),
) {
    // Spoken after the result lands — either flagged, or stamped past it.
    fun afterEnd(result: GameResult?): Boolean =
        (extra["end"] as? JsonPrimitive)?.content == "true" || result != null && at > result.at

    /**
     * extra goes first so the four named fields override any same-named keys in it.
     */
    fun toJson(): JsonObject = JsonObject(extra + mapOf(
        "side" to JsonPrimitive(side.key),
        "text" to JsonPrimitive(text),
        "ply" to JsonPrimitive(ply),
        "at" to JsonPrimitive(at),
    ))

    companion object {
        fun from(json: JsonElement?): GameSay? {
            val obj = json.obj ?: return null
            val side = Side.of(obj["side"].str) ?: return null
            val text = obj["text"].str ?: return null
            // A missing ply or at falls back to 0.
            val ply = obj["ply"].long?.toInt() ?: 0
            val at = obj["at"].long ?: 0L
            // Everything but the four named fields stays in extra, so flags like end survive a
            // round trip.
            return GameSay(side, text, ply, at, obj - setOf("side", "text", "ply", "at"))
        }
    }
}
