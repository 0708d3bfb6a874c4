package com.zenmerex.app.ui.games

import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Dp
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.games.GameScore
import com.zenmerex.app.core.games.GameView
import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.games.tables.TableView
import com.zenmerex.app.core.model.Delegations
import com.zenmerex.app.core.text.ruPlural
import com.zenmerex.app.ui.games.tables.SeatFaceDisc
import kotlinx.serialization.json.JsonObject

/** «3 победы · 1 ничья · 2 поражения». */
fun scoreWords(s: GameScore): String = listOf(
    "${s.won} ${ruPlural(s.won, "победа", "победы", "побед")}",
    "${s.drawn} ${ruPlural(s.drawn, "ничья", "ничьи", "ничьих")}",
    "${s.lost} ${ruPlural(s.lost, "поражение", "поражения", "поражений")}",
).joinToString(" · ")

// ─── тексты ─────────────────────────────────────────────────────────────────────

// Счёт по игроку и игре: [0] — победы, [1] — поражения; ничья (null) не считается.
private fun scoresOfAdd(tally: LinkedHashMap<Who, LinkedHashMap<String, IntArray>>, who: Who, game: String, won: Boolean?) {
    // Players are matched by key, not by equality, so a different Who instance with the same key
    // adds to the existing row instead of opening a second one.
    val byWho = tally.keys.firstOrNull { it.key == who.key } ?: who
    val cell = tally.getOrPut(byWho) { LinkedHashMap() }.getOrPut(game) { intArrayOf(0, 0) }
    // A draw still creates the game's cell at 0/0, so the game is listed even without a win or
    // loss.
    when (won) { true -> cell[0]++; false -> cell[1]++; null -> Unit }
}

@Composable
private fun OpponentFaceSlot(v: GameView, settings: JsonObject, size: Dp) {
    OpponentFace(v, settings, size, v.thinking)
}

private fun TableView.firstNameOf(id: Int): CharSequence = Delegations.firstName(nameOf(id))

@Composable
private fun seatFace(asked: TableItem.Seat?, faceSeat: Int?, v: TableView, settings: JsonObject, size: Dp) {
    // A seat being asked about wins over faceSeat. If both are null, nothing is drawn.
    if (asked != null) SeatFaceDisc(asked.name.orEmpty(), avatar = null, human = true, size = size,
        person = asked.invited)
    else if (faceSeat != null) {
        val person = v.nameOf(faceSeat)
        val seatKey = v.assistantOf(faceSeat)
        SeatFaceDisc(person, seatKey?.let { Assistants.avatarByKey(settings, it) }, v.seat(faceSeat).human, size,
            person = v.seat(faceSeat).person)
    }
}

private fun goingCardDescription(w: GoingWords, semantics: SemanticsPropertyReceiver) {
    // Read as one phrase, e.g. "title, who: status".
    semantics.contentDescription = "${w.title}, ${w.who}: ${w.status}"
}
