package com.zenmerex.app.ui.games

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.games.GameView
import com.zenmerex.app.core.games.Side
import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.games.tables.TableRules
import com.zenmerex.app.core.games.tables.TableView
import com.zenmerex.app.ui.games.tables.CardFace
import com.zenmerex.app.ui.games.tables.DeckArt
import com.zenmerex.app.ui.games.tables.SeatFaceDisc
import com.zenmerex.app.ui.games.tables.TableCard

// Content of the going table's mini felt: a board game, a twenty-one table, or a card table.
@Composable
private fun BoxScope.GoingThumbFelt(v: TableView, asked: TableItem.Seat?) {
    if (v.kind.board) {
        // Keyed on the table alone, so the replay is rebuilt only when the table changes; a
        // waiting table has no game yet.
        val game = remember(v.table) {
            if (v.waiting) {
                null
            } else {
                // Seat 1 views the board from Black; any other seat, or none, views it from White.
                v.table.asBoardGame()?.let { GameView(it, if (v.me == 1) Side.Black else Side.White) }
            }
        }
        val start = if (v.kind == TableRules.Kind.Chess) BoardPictures.chessStart else BoardPictures.draughtsStart
        // Falls back to the opening position when waiting, when the table is not a board game, or
        // when the replay has no position.
        val board = game?.replay?.last?.board ?: start
        FramedBoard(
            board,
            v.kind == TableRules.Kind.Draughts,
            Modifier.size(78.dp).alpha(if (v.waiting) 0.55f else 1f),
            3.dp,
            marks = BoardMarks(
                game?.replay?.played?.lastOrNull()?.let { listOf(it.from, it.to) } ?: emptyList()
            ),
        )
        // The badge appears only while a seat has been asked.
        if (asked != null) {
            Box(
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 8.dp, bottom = 6.dp)
                    .size(30.dp)
                    .drawBehind { askedBadgeBackdrop() },
                contentAlignment = Alignment.Center,
            ) {
                Box(Modifier.alpha(0.6f)) {
                    SeatFaceDisc(asked.name ?: "", null, true, 26.dp, invited = asked.invited)
                }
            }
        }
    } else if (v.kind == TableRules.Kind.TwentyOne) {
        Box(Modifier.size(76.dp, 60.dp)) {
            // With no seat of mine the row is empty, so the seven below is shown.
            val mine = v.me?.let { v.row(it) } ?: emptyList()
            // Last dealt main card, or a seven when there is none yet.
            val main = mine.lastOrNull { it.main != null }?.main ?: 7
            TableCard(
                CardFace.Main(main),
                34.dp,
                Modifier.offset(4.dp, 6.dp).graphicsLayer { mainCardLayer() },
            )
            // The side card is a fixed "+3" sample, whatever the table holds.
            TableCard(
                CardFace.Side("+3", DeckArt.Night),
                34.dp,
                Modifier.offset(36.dp, 6.dp).graphicsLayer { sideCardLayer() },
            )
        }
    } else {
        Box(Modifier.size(76.dp, 60.dp)) {
            // First two cards on the table, or a sample pair when it is empty.
            val shown = v.pairs.flatMap { listOfNotNull(it.a, it.d) }.take(2).ifEmpty { listOf("AS", "KH") }
            // Offsets give 4dp then 36dp, matching the twenty-one card pair; the first card uses
            // Night art, the second Classic.
            shown.forEachIndexed { k, c ->
                TableCard(
                    CardFace.Play(c, if (k == 0) DeckArt.Night else DeckArt.Classic),
                    34.dp,
                    Modifier.offset((4 + k * 32).dp, 6.dp).graphicsLayer { playCardLayer(k) },
                )
            }
        }
    }
}
