package com.zenmerex.app.ui.games

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.zenmerex.app.R
import com.zenmerex.app.core.games.GameView
import com.zenmerex.app.core.games.tables.TableRules
import com.zenmerex.app.core.games.tables.TableView
import com.zenmerex.app.core.model.Delegations
import com.zenmerex.app.core.text.ruPlural

/** Small preview of a past game. A board game shows a [FramedBoard] at thumbnail size with its
 *  final position; any other table game gets the mini felt. */
@Composable
private fun PastThumb(g: Going) {
    val m = Modifier.size(44.dp)
    when (g) {
        is Going.Board -> FramedBoard(
            g.v.replay.last.board,
            g.v.draughts,
            m.clip(RoundedCornerShape(12.dp)),
            0.dp,
        )
        is Going.Table ->
            if (g.v.kind.board) {
                // Show the final position when the table holds one, else the opening position.
                val game = remember(g.v.table) { g.v.table.asBoardGame()?.let { GameView(it) } }
                // Used only when the table yields no board game, so the thumbnail never comes up
                // empty.
                val start = if (g.v.kind == TableRules.Kind.Chess) BoardPictures.chessStart
                            else BoardPictures.draughtsStart
                FramedBoard(
                    game?.replay?.last?.board ?: start,
                    g.v.kind == TableRules.Kind.Draughts,
                    m.clip(RoundedCornerShape(12.dp)),
                    0.dp,
                )
            } else {
                MiniFelt(m.clip(RoundedCornerShape(12.dp))) {
                    if (g.v.kind == TableRules.Kind.Castle) {
                        CastleThumbScene(g, Modifier.fillMaxSize(), sway = false)
                    } else {
                        GameThumb(
                            glyph = R.drawable.ic_table,
                            espionage = g.v.kind.espionage,
                            accent = g.color.accent, box = this, modifier = Modifier.fillMaxSize(),
                        )
                    }
                }
            }
    }
}

/** «{соперник} · {игра}» plus the meta line: when it ended, and a move count where one applies. */
private class PastWords(val vs: String, val meta: String, val result: String?)

private fun movesWord(n: Int) = "$n " + ruPlural(n, "ход", "хода", "ходов")

private fun pastWords(g: Going): PastWords = when (g) {
    is Going.Board -> {
        val v = g.v
        // Full moves from half-moves, rounding up: 5 played plies give 3 moves, 0 gives 0.
        val moves = (v.replay.played.size + 1) / 2
        PastWords(
            vs = "${Delegations.firstName(v.opponentName)} · ${v.game.kind.title}",
            meta = listOfNotNull(
                pastDay(v.game.result?.at ?: v.game.updatedAt),
                moves.takeIf { it > 0 && v.myResult() != "Ничья" }?.let(::movesWord),
            ).joinToString(" · "),
            result = v.myResult() ?: if (v.stuck != null) "Остановлена" else null,
        )
    }
    is Going.Table -> {
        val v = g.v
        val day = pastDay(v.table.result?.at ?: v.table.updatedAt)
        val r = v.result
        // The meta tail: 21's final score, a board game's move count, or the player's place in дурак.
        val tail = when {
            // Spaces are removed from the score line so the score stays one unit inside the
            // dot-joined meta.
            v.kind == TableRules.Kind.TwentyOne && v.me != null -> v.scoreLine().replace(" ", "")
            // Draws and games with no moves show no move count, as for board games.
            v.kind.board -> v.fullMoves.takeIf { it > 0 && v.outcome != TableView.Outcome.Drawn }
                ?.let(::movesWord)
            // Place in дурак is shown only for a player who is not among the losers; indexOf gives
            // -1 when the player is not among the winners, which becomes 0 and is dropped by
            // takeIf.
            v.kind == TableRules.Kind.Durak && r?.reason == "fool" && v.me != null &&
                v.me !in r.losers -> (r.winners.indexOf(v.me) + 1).takeIf { it > 0 }
                ?.let { "$it-е место" }
            else -> null
        }
        val result = when {
            v.outcome == TableView.Outcome.Cancelled -> "Отменена"
            // When the player lost it is just «Дурак»; otherwise the first loser is named.
            v.kind == TableRules.Kind.Durak && r?.reason == "fool" -> when {
                // A player listed among the losers sees just «Дурак», even when there are several
                // losers.
                v.me != null && v.me in r.losers -> "Дурак"
                else -> r.losers.firstOrNull()?.let { "Дурак — ${Delegations.firstName(v.nameOf(it))}" }
                    ?: "Не дурак"
            }
            else -> tableResultWord(v)
        }
        // Falls back to the first other participant; with nobody at all the line starts with an
        // empty name before « · title».
        PastWords(
            vs = (v.opponent ?: v.others.firstOrNull())?.let { Delegations.firstName(v.nameOf(it)) }
                .orEmpty() + " · ${v.kind.title}",
            meta = listOfNotNull(day, tail).joinToString(" · "),
            result = result ?: if (v.stuck != null) "Остановлена" else null,
        )
    }
}
