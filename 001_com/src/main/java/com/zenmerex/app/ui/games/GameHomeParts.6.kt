package com.zenmerex.app.ui.games

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.games.tables.TableView
import com.zenmerex.app.core.model.Delegations
import kotlinx.serialization.json.JsonObject

data class ScoreLine(
    val key: String,
    val name: String,
    val human: Boolean,
    val person: String?,
    val pack: String?,
    val byGame: List<Pair<String, Pair<Int, Int>>>,  // game title → (wins, losses)
)

/** One opponent in the tally: an assistant, or a person when the seat has no assistant. */
private data class Who(
    val key: String,
    val name: String,
    val human: Boolean,
    val person: String?,
    val pack: String?,
)

/** Per opponent: wins/losses across finished games — boards you took part in and two-seat
 *  tables that were not cancelled. Draws count as neither; opponents without a single
 *  decided game are left out. */
fun scoresOf(past: List<Going>, settings: JsonObject?): List<ScoreLine> {
    // who → game → [wins, losses]
    val tally = LinkedHashMap<Who, LinkedHashMap<String, IntArray>>()
    for (g in past) when (g) {
        is Going.Board ->
            if (g.v.me != null) { val key = g.v.opponent.assistant ?: continue; val s = g.v.myResult() ?: continue
                tally.scoresOfAdd(Who(key, g.v.opponentName, false, null,
                    Assistants.avatarByKey(settings, key)), g.v.game.kind.title,
                    when (s) { "Победа" -> true; "Поражение" -> false; else -> null }) }
        is Going.Table -> g.v.let { v ->
            if (v.n != 2 || v.outcome == null || v.outcome == TableView.Outcome.Cancelled) return@let
            val o = v.others.firstOrNull() ?: return@let       // two seats: the only other one
            val seat = v.seat(o)
            // Human seats carry no avatar pack.
            val key = seat.assistant ?: seat.person ?: return@let   // no assistant: keyed by the person
            tally.scoresOfAdd(Who(key, Delegations.firstName(v.nameOf(o)), seat.human,
                seat.person, seat.assistant?.let { Assistants.avatarByKey(settings, it) }),
                v.kind.title, if (v.outcome == TableView.Outcome.Drawn) null else v.outcome == TableView.Outcome.Won)
        }
    }
    /**
     * Games with only draws sum to 0 + 0 and are dropped, and an opponent left with no games is
     * dropped too.
     */
    return tally.map { (who, games) -> ScoreLine(who.key, who.name, who.human, who.person, who.pack,
        games.map { (g, s) -> g to (s[0] to s[1]) }.filter { it.second.first + it.second.second > 0 }) }
        .filter { it.byGame.isNotEmpty() }
}
