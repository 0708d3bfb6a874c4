package com.zenmerex.app.core.games.tables

import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getObj
import com.zenmerex.app.core.model.getStr
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Nested record types of TableItem (Link, Note, Result and Say), each with its
// JSON parsing or serialising helpers.
class TableItem {
    companion object

    data class Link(val key: String, val lookup: String, val at: Long, val sealed: String? = null)

    data class Note(val person: String, val name: String?, val at: Long) {
        companion object {
            fun from(e: JsonElement?): Note? {
                val o = e.getObj() ?: return null
                // Only person is required, and a missing at becomes 0.
                return Note(
                    person = o["person"].getStr() ?: return null,
                    name = o["name"].getStr(),
                    at = o["at"].getLong() ?: 0,
                )
            }
        }
    }

    data class Result(
        val winners: List<Int>, val losers: List<Int>, val reason: String,
        val n: Int, val at: Long, val by: String?,
    ) {
        /**
         * A result also counts as a draw when both lists are empty, whatever the reason says.
         */
        val draw: Boolean get() = reason == "draw" || (winners.isEmpty() && losers.isEmpty())

        companion object {
            fun from(o: JsonObject): Result? {
                // Winners, losers and reason are required, so a missing one yields null. Entries
                // that are not integers are dropped, and Long.toInt wraps values outside the Int
                // range. Missing n and at become 0.
                return Result(
                    winners = o["winners"].getArr()?.mapNotNull { it.getLong()?.toInt() } ?: return null,
                    losers = o["losers"].getArr()?.mapNotNull { it.getLong()?.toInt() } ?: return null,
                    reason = o["reason"].getStr() ?: return null,
                    n = o["n"].getLong()?.toInt() ?: 0,
                    at = o["at"].getLong() ?: 0,
                    by = o["by"].getStr(),
                )
            }
        }
    }

    data class Say(
        val s: Int, val text: String, val n: Int, val at: Long,
        val end: Boolean = false, val kind: String? = null,
    ) {
        fun toJson(): JsonObject = buildJsonObject {
            put("s", s); put("text", text); put("n", n); put("at", at)
            // The end flag is written only when true and kind only when non-null, so from() reads
            // their absence back as false and null.
            if (end) put("end", true)
            kind?.let { put("kind", it) }
        }

        companion object {
            fun from(e: JsonElement?): Say? {
                val o = e.getObj() ?: return null
                // Only s and text are required.
                return Say(
                    s = o["s"].getLong()?.toInt() ?: return null,
                    text = o["text"].getStr() ?: return null,
                    n = o["n"].getLong()?.toInt() ?: 0,
                    at = o["at"].getLong() ?: 0,
                    end = o["end"].getBool() == true,
                    kind = o["kind"].getStr(),
                )
            }
        }
    }

}
