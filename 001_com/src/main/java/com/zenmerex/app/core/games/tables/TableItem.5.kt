package com.zenmerex.app.core.games.tables

import com.zenmerex.app.core.games.GamePlayer
import com.zenmerex.app.core.games.Side
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getObj
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Host actions never change this object; each returns a new TableItem in Change.Done or a refusal
 * code in Change.Refused.
 */
class TableItem(private val json: JsonObject) {

    /** Invites a named person to a still-pending seat while the table is waiting. */
    fun invite(seat: Int, person: String, name: String, key: String?, now: Long, by: String = "app"): Change {
        val s = seats.getOrNull(seat) ?: return Change.Refused("not_seated")
        // A missing seat, a table that is no longer waiting and a seat that is not pending all
        // give the same "not_seated" code.
        if (!waiting || !s.pending) return Change.Refused("not_seated")
        val newSeats = getArr(json["seats"])!!.mapIndexed { i, el ->
            if (i != seat) el else {
                // Re-inviting clears any earlier decline, revocation or departure.
                val kept = (getObj(el)!! - setOf("declined", "revoked", "gone")).toMutableMap()
                kept["invited"] = JsonPrimitive(person)
                kept["name"] = JsonPrimitive(name)
                kept["invitedAt"] = JsonPrimitive(now)
                // With a null key, any invitedKey from an earlier invitation stays on the seat.
                if (key != null) kept["invitedKey"] = JsonPrimitive(key)
                JsonObject(kept)
            }
        }
        return Change.Done(with("seats" to JsonArray(newSeats), "updatedAt" to JsonPrimitive(now), "updatedBy" to JsonPrimitive(by)))
    }

    /** The host takes back a pending invitation: the seat becomes a pending
     *  human place again, carrying a `revoked` note with who was invited and when. */
    fun revoke(seat: Int, now: Long, by: String = "app"): Change {
        val s = seats.getOrNull(seat) ?: return Change.Refused("not_seated")
        val invited = s.invited
        // Only a pending seat that holds an invitation can be revoked.
        if (!waiting || !s.pending || invited == null) return Change.Refused("not_seated")
        val revoked = JsonObject(buildMap {
            put("person", JsonPrimitive(invited))
            s.name?.let { put("name", JsonPrimitive(it)) }
            put("at", JsonPrimitive(now))
        })
        // The whole seat is replaced, so invitedAt, invitedKey and any other fields are dropped
        // and only the revoked note remains.
        val newSeats = getArr(json["seats"])!!.mapIndexed { i, el ->
            if (i != seat) el else JsonObject(mapOf(
                "kind" to JsonPrimitive("human"),
                "pending" to JsonPrimitive(true),
                "revoked" to revoked,
            ))
        }
        return Change.Done(
            with("seats" to JsonArray(newSeats), "updatedAt" to JsonPrimitive(now), "updatedBy" to JsonPrimitive(by))
                .filled(now),
        )
    }

    /** The host turns an unclaimed assistant seat into a pending human place,
     *  without changing the seat count. */
    fun freePlace(seat: Int, now: Long, by: String = "app"): Change {
        val s = seats.getOrNull(seat) ?: return Change.Refused("not_seated")
        // Refused once closed, and also when a person has already claimed the assistant seat.
        if (!waiting || closed || s.kind != "assistant" || s.person != null) return Change.Refused("not_seated")
        val newSeats = getArr(json["seats"])!!.mapIndexed { i, el ->
            if (i != seat) el else JsonObject(mapOf("kind" to JsonPrimitive("human"), "pending" to JsonPrimitive(true)))
        }
        return Change.Done(
            with("seats" to JsonArray(newSeats), "updatedAt" to JsonPrimitive(now), "updatedBy" to JsonPrimitive(by))
                .filled(now),
        )
    }

    /** The host removes a pending place, only while the table keeps more than
     *  two places. Indices after [seat] shift down. */
    fun removePlace(seat: Int, now: Long, by: String = "app"): Change {
        val s = seats.getOrNull(seat) ?: return Change.Refused("not_seated")
        // A table always keeps at least two places: with 3 places one can be removed, with 2 none.
        if (!waiting || !s.pending || seats.size <= 2) return Change.Refused("not_seated")
        val newSeats = getArr(json["seats"])!!.filterIndexed { i, _ -> i != seat }
        return Change.Done(
            with("seats" to JsonArray(newSeats), "updatedAt" to JsonPrimitive(now), "updatedBy" to JsonPrimitive(by))
                .filled(now),
        )
    }

    /** The host adds a pending place, up to [max] places; refused once
     *  started or full. */
    fun addPlace(max: Int, now: Long, by: String = "app"): Change {
        // The max is inclusive: with max 4, a fourth place can be added but not a fifth.
        if (!waiting || closed || seats.size >= max) return Change.Refused("not_seated")
        val newSeats = getArr(json["seats"])!! + JsonObject(mapOf(
            "kind" to JsonPrimitive("human"),
            "pending" to JsonPrimitive(true),
        ))
        return Change.Done(
            with("seats" to JsonArray(newSeats), "updatedAt" to JsonPrimitive(now), "updatedBy" to JsonPrimitive(by))
                .filled(now),
        )
    }

    /** Merges [options] over the table's current options while waiting,
     *  refused as `"started"` otherwise. */
    fun withOptions(options: Map<String, JsonElement>, now: Long, by: String = "app"): Change {
        if (!waiting || closed) return Change.Refused("started")
        // Keys in options win over existing ones. The merge is shallow, so a nested value is
        // replaced whole. A missing options object counts as empty.
        val merged = JsonObject((getObj(json["options"]) ?: emptyMap()) + options)
        return Change.Done(
            with("options" to merged, "updatedAt" to JsonPrimitive(now), "updatedBy" to JsonPrimitive(by)),
        )
    }

    /**
     * Two items are equal when their JSON content is equal.
     */
    override fun equals(other: Any?): Boolean = other is TableItem && other.json == json

    override fun hashCode(): Int = json.hashCode()

    /** Result of a host action: the updated table, or a refusal code. */
    sealed interface Change {
        data class Done(val table: TableItem) : Change
        data class Refused(val code: String) : Change
    }

    companion object {
        /**
         * Seat 0 plays White and every other seat plays Black.
         */
        private fun asBoardGameSide(seat: Int): Side =
            if (seat == 0) Side.White else Side.Black

        private fun asBoardGamePlayer(table: TableItem, i: Int): GamePlayer {
            val seat = table.seats.getOrNull(i)
            // These labels, for seat 0 and for every other seat, follow the sides in
            // asBoardGameSide. They are used when the seat is missing or has no name.
            val fallbackLabel = if (i == 0) "Белые" else "Чёрные"
            return GamePlayer("human", seat?.name ?: fallbackLabel)
        }

        /** Player at seat [i], where [m] is the local human's seat. */
        private fun asBoardGameOfPlayer(table: TableItem, m: Int, i: Int): GamePlayer {
            val seat = table.seats.getOrNull(i)
            // The local seat always counts as human. A missing seat counts as "person" with no
            // name.
            return if (i == m) GamePlayer("human", seat?.name)
            else if (seat != null && seat.kind == "assistant") GamePlayer("assistant", seat.name, seat.assistant)
            else GamePlayer("person", seat?.name)
        }
    }
}
