package com.zenmerex.app.core.games.tables

import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.obj
import kotlinx.serialization.json.JsonArray

class TableItem {

    companion object {
        /** Merges [mine] into [theirs], applying what [mine] changed since [base]. */
        fun merge(base: TableItem?, mine: TableItem, theirs: TableItem): TableItem {
            // Without a common base, mine's changes cannot be told apart, so theirs wins whole.
            if (base == null) return theirs
            var out = theirs
            // Says only mine has are appended; the list keeps the last 120.
            val baseSays = base.says.toSet()
            // Says already in base or theirs are skipped, so a say is never appended twice.
            val newSays = mine.says.filter { it !in baseSays && it !in theirs.says }
            if (newSays.isNotEmpty()) {
                out = out.with("says" to JsonArray(
                    (out.json["says"].arr.orEmpty() + newSays.map { it.toJson() }).takeLast(120)))
            }
            // Seats are matched by index, which only holds when no side added or removed a place.
            val sameSeatCount = mine.seats.size == base.seats.size && theirs.seats.size == base.seats.size

            // Invitations new on mine are sent again where that seat is still pending.
            if (sameSeatCount) {
                for ((i, s) in mine.seats.withIndex()) {
                    val was = s.invited ?: continue
                    if (base.seats.getOrNull(i)?.invited == was) continue
                    if (out.seats.getOrNull(i)?.pending != true) continue
                    // An invite that fails leaves that seat as it was and moves on.
                    out = (out.invite(i, was, s.name.orEmpty(), s.invitedKey, mine.updatedAt) as? Change.Done)?.table ?: continue
                }
            }

            // Invitations revoked on mine are revoked on the merged table too.
            if (sameSeatCount) {
                for ((i, s) in mine.seats.withIndex()) {
                    val person = base.seats.getOrNull(i)?.invited ?: continue
                    if (s.invited == null && s.revoked?.person == person && out.seats.getOrNull(i)?.invited == person) {
                        out = (out.revoke(i, mine.updatedAt) as? Change.Done)?.table ?: continue
                    }
                }
            }

            // Setup changes from mine apply only while the table is still waiting.
            if (base.waiting && out.waiting) {
                val mineSeatsJson = mine.json["seats"]?.arr.orEmpty()
                val sameSeats = mine.seats.size == base.seats.size && out.seats.size == base.seats.size
                // Places mine removed are taken from the last pending seat without an invitation.
                if (mine.seats.size < base.seats.size) {
                    repeat(base.seats.size - mine.seats.size) {
                        // Places are taken from the end; if no pending seat without an invitation
                        // is left, fewer places are removed than mine dropped.
                        val tail = out.seats.indexOfLast { it.pending && it.invited == null }
                        if (tail >= 0) out = (out.removePlace(tail, mine.updatedAt) as? Change.Done)?.table ?: return@repeat
                    }
                }
                // Assistants seated or removed on mine follow to the same seats.
                if (sameSeats) {
                    for ((i, s) in mine.seats.withIndex()) {
                        val was = base.seats.getOrNull(i)
                        if (s.kind == "assistant" && s.person == null &&
                            was?.assistant != s.assistant && was?.pending == true) {
                            val obj = mineSeatsJson.getOrNull(i)?.obj
                            if (obj != null) {
                                out = (out.seatAssistant(i, obj, mine.updatedAt, chat = mine.chat) as? Change.Done)?.table ?: out
                            }
                        }
                        // A seat base had as an assistant that mine left pending is freed.
                        if (was?.kind == "assistant" && was.person == null && s.pending) {
                            out = (out.freePlace(i, mine.updatedAt) as? Change.Done)?.table ?: continue
                        }
                    }
                }
                // Zero when mine has as many or fewer seats than base.
                val added = (mine.seats.size - base.seats.size).coerceAtLeast(0)
                repeat(added) {
                    out = (out.addPlace(6, mine.updatedAt) as? Change.Done)?.table ?: return@repeat
                }
                // Options changed on mine replace the merged ones.
                if (mine.json["options"] != base.json["options"]) {
                    val options = mine.json["options"].obj.orEmpty()
                    out = (out.withOptions(options, mine.updatedAt) as? Change.Done)?.table ?: out
                }
                if (mine.hold && !base.hold) {
                    out = (out.holdStart(mine.updatedAt) as? Change.Done)?.table ?: out
                }
                if (mine.closed && !base.closed) {
                    out = (out.close(mine.updatedAt) as? Change.Done)?.table ?: out
                }
                // A link set on mine is taken only where theirs still has the base one.
                val link = mine.link
                if (link != null && link != base.link && theirs.link == base.link) {
                    out = (out.withLink(link) as? Change.Done)?.table ?: out
                }
                // A countdown theirs has not started takes the start time from mine.
                if (out.fullAt != null && theirs.fullAt == null) {
                    mine.fullAt?.let { out = out.countdownFrom(it) }
                }
            }
            // The look mine picked for its own seat is applied when it differs from base.
            mine.humanSeat?.let { s ->
                val pick = mine.seats.getOrNull(s)?.look ?: return@let
                if (pick != base.seats.getOrNull(s)?.look)
                    out = (out.withLook(s, pick, mine.updatedAt) as? Change.Done)?.table ?: out
            }
            // A start on mine starts the merged table.
            if (base.waiting && !mine.waiting && out.waiting) {
                out = (out.startNow(mine.updatedAt) as? Change.Done)?.table ?: out
            }
            // Leaving and coming back on mine are applied seat by seat.
            for ((i, s) in mine.seats.withIndex()) {
                val was = base.seats.getOrNull(i)?.standIn
                // Only the switch against base counts, so a seat left on both sides is not left
                // again.
                if (s.standIn != null && was == null)
                    out = (out.leave(i, s.standIn!!, mine.updatedAt) as? Change.Done)?.table ?: continue
                if (s.standIn == null && was != null)
                    out = (out.comeBack(i, mine.updatedAt) as? Change.Done)?.table ?: continue
            }
            // Moves mine appended to a log theirs left unchanged are replayed on the merged table.
            val baseLog = base.json["log"].arr.orEmpty()
            val mineLog = mine.json["log"].arr.orEmpty()
            val tail = mineLog.drop(baseLog.size)
            // Moves are replayed only when mine's log extends base unchanged and theirs added
            // nothing; otherwise mine's moves are dropped, not interleaved.
            if (tail.isNotEmpty() && mineLog.take(baseLog.size) == baseLog &&
                theirs.json["log"].arr.orEmpty() == baseLog) {
                for (e in tail) {
                    val entry = entryOf(e.obj!!)
                    // A move that cannot be applied stops the replay and keeps the moves applied
                    // so far; this is the last step, so nothing else is skipped.
                    val seat = entry.s ?: return out
                    out = if (entry.a == "resign") {
                        (out.resign(seat, entry.at, entry.by ?: "app") as? Change.Done)?.table ?: return out
                    } else {
                        (out.act(seat, entry.a ?: return out, out.log.size, entry.at, entry.by ?: "app") as? Change.Done)?.table ?: return out
                    }
                }
            }
            return out
        }
    }
}
