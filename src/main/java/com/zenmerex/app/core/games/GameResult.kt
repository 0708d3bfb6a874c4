/*
 * Records how a game ended and round-trips it through JSON, keeping unrecognised keys in extra the
 * same way GamePlayer does.
 */
package com.zenmerex.app.core.games

import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

data class GameResult(
    val winner: Side?,
    val reason: String,
    val ply: Int,
    val at: Long,
    val by: String? = null,
    val extra: Map<String, JsonElement> = emptyMap(),
) {
    // Known fields override same-named entries carried over from extra.
    fun toJson(): JsonObject = JsonObject(LinkedHashMap<String, JsonElement>(extra).apply {
        // A null winner is written as an explicit JSON null, because from rejects an object that
        // has no winner key at all.
        put("winner", winner?.let { JsonPrimitive(it.key) } ?: JsonNull)
        put("reason", JsonPrimitive(reason))
        put("ply", JsonPrimitive(ply))
        put("at", JsonPrimitive(at))
        if (by != null) put("by", JsonPrimitive(by)) else remove("by")
    })

    companion object {
        fun from(json: JsonElement?): GameResult? {
            val o = json.obj ?: return null
            val winnerEl = o["winner"] ?: return null
            // An explicit JSON null winner is accepted, but any other winner value must resolve
            // through Side.of or the whole result is dropped.
            if (winnerEl !is JsonNull && Side.of(winnerEl.str) == null) return null
            val winner = Side.of(winnerEl.str)
            // When .long yields null, ply and at fall back to 0, while a null reason rejects the
            // result.
            return GameResult(
                winner = winner,
                reason = o["reason"].str ?: return null,
                ply = o["ply"].long?.toInt() ?: 0,
                at = o["at"].long ?: 0L,
                by = o["by"].str,
                extra = o - setOf("winner", "reason", "ply", "at", "by"),
            )
        }
    }
}
