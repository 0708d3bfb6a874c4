package com.zenmerex.app.core.games.tables

import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getObj
import com.zenmerex.app.core.model.getStr
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// This file shows part 4 of 9 of the TableItem class. This part holds the
// actions that change a table: saying things, starting, holding, closing,
// seating an assistant, linking, attaching a session and filling the table.
// Members used here that are declared in other parts:
//   val seats: List<Seat>
//   val log: List<TableRules.Entry>
//   val says: List<Say>
//   val over: Boolean
//   val chat: String?
//   val waiting: Boolean
//   val hasEmptyPlace: Boolean
//   val fullAt: Long?
//   val hold: Boolean
//   val closed: Boolean
//   val anyoneSat: Boolean
//   val session: String?
//   PHRASES: List<String>, EMOJI: List<String>
//   private fun with(vararg pairs: Pair<String, JsonElement?>): TableItem
//   private fun withSay(seat: Int, text: String, now: Long, kind: String?): TableItem
//   sealed interface Change { class Done; class Refused }
//   class Link
//   class Say
//   class Seat
//
// All of these build the whole item into a fresh copy, rather than editing it in place.
data class TableItem(val json: JsonObject) {

    /**
     * Records something said from [seat].
     *
     * [kind] null is free text. Otherwise [text] must be one of the known
     * words of that kind: [EMOJI] for "emoji", [PHRASES] for anything else.
     */
    fun say(seat: Int, text: String, now: Long, kind: String? = null, by: String = "app"): Change {
        val mine = says.filter { it.s == seat }
        if (kind != null) {
            // Only known words, and at most one every three seconds per seat.
            if (text !in (if (kind == "emoji") EMOJI else PHRASES))
                return Change.Refused("said")
            // The three-second gap counts any earlier emoji or phrase from this seat. With one at
            // 10_000, a new one at 12_999 is refused and one at 13_000 is allowed.
            if (mine.any { it.kind != null && now - it.at < 3_000 })
                return Change.Refused("too_soon")
        } else if (over) {
            // Once the game is over, one closing free-text say per seat.
            if (mine.any { it.end && it.kind == null }) return Change.Refused("said")
        } else if (mine.any { it.kind == null && it.n == log.size }) {
            // One free-text say per seat for the current log.
            return Change.Refused("said")
        }
        val next = withSay(seat, text, now, kind)
        // An identical instance back from withSay is treated as nothing recorded and reported as
        // "said", so only a real change bumps updatedAt.
        return if (next === this) Change.Refused("said")
        else Change.Done(next.with("updatedAt" to JsonPrimitive(now), "updatedBy" to JsonPrimitive(by)))
    }

    /**
     * Starts the game with the seats taken. Seats still pending are dropped,
     * and at least two must remain.
     */
    fun startNow(now: Long, by: String = "app"): Change {
        if (!waiting || closed) return Change.Refused("started")

        // Filters the raw json so non-pending seats keep all their fields; an element that is not
        // an object has no pending flag and is kept.
        val seats = (getArr(json["seats"]) ?: emptyList())
            .filter { getBool(getObj(it)?.get("pending")) != true }
        // The count is taken after dropping pending seats, so three seats with two pending leaves
        // one and is refused.
        if (seats.size < 2) return Change.Refused("not_seated")

        return Change.Done(
            with(
                "seats" to JsonArray(seats),
                "waiting" to null,
                "fullAt" to null,
                "hold" to null,
                "updatedAt" to JsonPrimitive(now),
                "updatedBy" to JsonPrimitive(by),
            ),
        )
    }

    /** Puts the start of a waiting table on hold. */
    fun holdStart(now: Long, by: String = "app"): Change {
        if (!waiting || closed) return Change.Refused("started")
        return Change.Done(
            with(
                "hold" to JsonPrimitive(true),
                "updatedAt" to JsonPrimitive(now),
                "updatedBy" to JsonPrimitive(by),
            ),
        )
    }

    /**
     * Pull the chair out. Only a table with nobody in it can be closed.
     * Seats still pending on an invitation are marked as revoked.
     */
    fun close(now: Long, by: String = "app"): Change {
        if (!waiting || closed) return Change.Refused("started")
        if (anyoneSat) return Change.Refused("started")

        // Throws if the json holds no "seats" array.
        val seats = getArr(json["seats"])!!.mapIndexed { i, e ->
            val s = seats[i]
            if (!s.pending || s.invited == null) return@mapIndexed e
            val revoked = buildMap<String, JsonElement> {
                put("person", JsonPrimitive(s.invited))
                s.name?.let { put("name", JsonPrimitive(it)) }
                put("at", JsonPrimitive(now))
            }
            // The revoked seat replaces the whole element, dropping its other fields, and stays
            // pending with the invited person kept under "revoked".
            JsonObject(
                mapOf(
                    "kind" to JsonPrimitive("human"),
                    "pending" to JsonPrimitive(true),
                    "revoked" to JsonObject(revoked),
                ),
            )
        }
        return Change.Done(
            with(
                "seats" to JsonArray(seats),
                "closed" to JsonPrimitive(now),
                "fullAt" to null,
                "hold" to null,
                "updatedAt" to JsonPrimitive(now),
                "updatedBy" to JsonPrimitive(by),
            ),
        )
    }

    /**
     * Puts an assistant on a pending seat, or on an assistant seat nobody
     * holds. [chat] is only written where the table has none yet.
     */
    fun seatAssistant(
        seat: Int,
        assistant: JsonObject,
        now: Long,
        by: String = "app",
        chat: String? = null,
    ): Change {
        val s = seats.getOrNull(seat) ?: return Change.Refused("not_seated")
        // Only a pending seat, or an assistant seat with no person, may take an assistant.
        if (!waiting || closed || (!s.pending && !(s.kind == "assistant" && s.person == null)))
            return Change.Refused("not_seated")
        // The assistant object must carry an "assistant" string, which is also what the one-seat
        // check compares.
        val who = getStr(assistant["assistant"]) ?: return Change.Refused("not_seated")
        // An assistant may hold only one seat.
        if (seats.withIndex().any { (i, x) -> i != seat && x.assistant == who }) return Change.Refused("not_seated")

        val seats = getArr(json["seats"])!!.mapIndexed { i, e ->
            if (i == seat) assistant else e
        }
        // An existing chat is never replaced; the passed chat is written only when the table has
        // none.
        val to = if (this.chat == null && chat != null) JsonPrimitive(chat) else json["chat"]
        // filled runs on the updated copy, so the countdown sees the newly taken seat.
        return Change.Done(
            with(
                "seats" to JsonArray(seats),
                "chat" to to,
                "updatedAt" to JsonPrimitive(now),
                "updatedBy" to JsonPrimitive(by),
            ).filled(now),
        )
    }

    /**
     * Restarts a running countdown from [at]. A table without a countdown is
     * returned unchanged.
     */
    fun countdownFrom(at: Long): TableItem =
        if (fullAt == null) this else with("fullAt" to JsonPrimitive(at))

    // ── link ─────────────────────────────────────────────────────────────────

    /** Attaches an invitation link, only while the table is still waiting. */
    fun withLink(link: Link, by: String = "app"): Change {
        if (!waiting || closed || over) return Change.Refused("started")
        return Change.Done(
            with(
                "link" to JsonObject(
                    buildMap<String, JsonElement> {
                        put("key", JsonPrimitive(link.key))
                        put("lookup", JsonPrimitive(link.lookup))
                        // updatedAt below uses this same link time, not a separate clock reading.
                        put("at", JsonPrimitive(link.at))
                        link.sealed?.let { put("sealed", JsonPrimitive(it)) }
                    },
                ),
                "updatedAt" to JsonPrimitive(link.at),
                "updatedBy" to JsonPrimitive(by),
            ),
        )
    }

    /** Records the table's session; it can only be set once. */
    fun withSession(session: String, now: Long, by: String = "app"): Change {
        // A second session is refused with "said", the same code as a repeated say.
        if (this.session != null) return Change.Refused("said")
        return Change.Done(
            with(
                "session" to JsonPrimitive(session),
                "updatedAt" to JsonPrimitive(now),
                "updatedBy" to JsonPrimitive(by),
            ),
        )
    }

    // Starts the countdown once every place is taken, and clears it (and any
    // hold) when a place opens up again.
    private fun filled(now: Long): TableItem {
        if (!waiting || over || closed) return this
        // A single filled seat is not full; at least two seats are needed before a countdown
        // starts.
        val full = !hasEmptyPlace && seats.size >= 2
        return if (full) {
            // An existing fullAt is kept so refilling does not restart a running countdown.
            if (fullAt != null) this else with("fullAt" to JsonPrimitive(now))
        } else {
            // A hold is cleared along with the countdown when a place opens up.
            if (fullAt == null && !hold) this else with("fullAt" to null, "hold" to null)
        }
    }
}
