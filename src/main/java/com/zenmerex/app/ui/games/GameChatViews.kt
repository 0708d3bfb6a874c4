/*
 * Renders chat-side game UI for a match, either a full card for an id posted in chat or a one-line
 * bar for an assistant's live game. The card resolves its id in a fixed order: an invite wins
 * first, then a stored game, then a table, and otherwise it shows a plain label. The bar uses
 * barGame to pick one unfinished game for the assistant. Both read the client's flows through
 * collectAsState, so they recompose when those stores change. Both open matches only through the
 * LocalOpenGame callback an ancestor provides, and the private text helpers turn GameView state
 * into labels in one priority order: over, my turn, opponent thinking, then plain status.
 */
package com.zenmerex.app.ui.games

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.rounded.SportsEsports
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.games.GameItem
import com.zenmerex.app.core.games.GameView
import com.zenmerex.app.core.games.Side
import com.zenmerex.app.core.games.tables.TableFriends
import com.zenmerex.app.core.games.tables.TableView
import com.zenmerex.app.core.model.Delegations
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.ButtonSize
import com.zenmerex.app.ui.CardSurface
import com.zenmerex.app.ui.PillButton
import com.zenmerex.app.ui.cardColor
import com.zenmerex.app.ui.tapClickable
import com.zenmerex.app.ui.games.tables.TableInviteCard
import kotlinx.serialization.json.JsonObject

/** Opens a game or table by its id; null where nothing can open one. */
val LocalOpenGame = staticCompositionLocalOf<((String) -> Unit)?> { null }

/**
 * A game's board card inside the chat: an invite, a table card, or the
 * game's live board with its status line. Tapping opens the match through
 * [LocalOpenGame].
 */
@Composable
fun GameCardItem(client: HappierClient, gameId: String, invite: TableFriends.Invite? = null) {
    // The stored map is keyed by game id, and each entry wraps the game in its item field;
    // collecting it recomposes the card whenever the store emits.
    val stored by client.games.items.collectAsState()
    val settings by client.accountSettings.collectAsState()
    val open = LocalOpenGame.current
    // This is null when the id is not a stored game, which sends the card to the table lookup
    // below.
    val game = stored[gameId]?.item
    val tables by client.allTables.collectAsState()
    // Not a known game: the id may name a table instead.
    val table = if (game == null) tables[gameId] else null
    Box(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // An invite is drawn before anything else, even when the id also names a game or table;
        // table here is null whenever a game matched or no table has this id.
        if (invite != null) {
            TableInviteCard(client, invite, table, open)
            return@Box
        }
        // Because the table lookup only ran when game was null, a game and a table sharing one id
        // always render as the game.
        if (table != null) {
            TableChatCard(client, TableView(table), settings, open)
            return@Box
        }
        // With neither a game nor a table, only a plain, non-clickable label is shown.
        if (game == null) {
            AppText("Партия", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            return@Box
        }
        // Keyed on the game item, so the GameView is rebuilt only when the stored item is no
        // longer equal to the previous one, not on every recomposition.
        val view = remember(game) { GameView(game) }
        // The click is the opener applied to gameId, or null when no LocalOpenGame was provided.
        CardSurface(
            onClick = open?.let { { it(gameId) } },
            modifier = Modifier
                .widthIn(max = 300.dp)
                .fillMaxWidth()
                .semantics(mergeDescendants = true) {
                    // mergeDescendants makes the whole card one accessibility node, read as the
                    // single sentence from cardWords instead of each child.
                    contentDescription = view.cardWords()
                },
        ) {
            Column(Modifier.padding(10.dp)) {
                Row(
                    Modifier.padding(start = 4.dp, bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Rounded.SportsEsports,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                    // The head reads as the kind's title, then headWord, on one line, ellipsized
                    // so the trailing icon keeps its place.
                    AppText(
                        "${game.kind.title} · ${view.headWord()}",
                        modifier = Modifier.padding(start = 6.dp).weight(1f),
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The open icon appears only when tapping can actually open the match.
                    if (open != null) {
                        Icon(
                            Icons.AutoMirrored.Outlined.OpenInNew,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                // The last move and a check, if any, are marked on the board.
                val lastMove = view.replay.played.lastOrNull()?.let { listOf(it.from, it.to) } ?: emptyList()
                // lastMove is empty before any move, so nothing is highlighted. The board is
                // flipped only when the player holds Black.
                GameBoard(
                    view.replay.last.board, view.draughts,
                    BoardMarks(last = lastMove, check = view.replay.last.check),
                    "", Modifier.padding(12.dp), flipped = view.me == Side.Black,
                )
                Row(
                    Modifier.padding(start = 2.dp, top = 8.dp)
                        .heightIn(min = 40.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Your badge on your turn, the opponent's face otherwise.
                    if (view.myTurn) MeBadge(client, 30.dp)
                    else OpponentFace(view, settings, 30.dp, thinking = view.thinking)
                    // weight(1f) lets the two text lines take all spare width, which keeps the
                    // move button pinned to the row's end.
                    Column(Modifier.padding(start = 8.dp).weight(1f)) {
                        AppText(
                            view.footWord(),
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.SemiBold,
                            color = if (view.myTurn) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                            maxLines = 1,
                        )
                        AppText(
                            view.subWord(),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                        )
                    }
                    // The move button needs both the player's turn and an opener; it opens the
                    // same id as tapping the card.
                    if (view.myTurn && open != null) {
                        PillButton("Ходить", onClick = { open(gameId) }, size = ButtonSize.Small)
                    }
                }
            }
        }
    }
}

// Card words, all told from the opponent's side.
private fun GameView.headWord(): String = when {
    // Branch order matters: a finished game never reports a turn. myResult returning null falls
    // back to the plain end word, and thinking names the opponent in the genitive.
    over -> myResult()?.lowercase() ?: "конец"
    myTurn -> "ваш ход"
    thinking -> "ход ${Delegations.genitive(opponentName)}"
    else -> statusWord().lowercase()
}

/**
 * This follows the same order as headWord, but capitalized for the footer, and the thinking line
 * ends with an ellipsis.
 */
private fun GameView.footWord(): String = when {
    over -> resultTitle()
    myTurn -> "Ваш ход"
    thinking -> "Ход ${Delegations.genitive(opponentName)}…"
    else -> statusWord()
}

/**
 * For example, moveNumber 12 with me == White gives "12-й ход · вы белыми". When me is null, only
 * "12-й ход" remains. A finished game shows resultLine instead.
 */
private fun GameView.subWord(): String = if (over) resultLine()
else "${moveNumber}-й ход" + (me?.let {
    if (it == Side.White) " · вы белыми" else " · вы чёрными"
} ?: "")

/**
 * This is the spoken card sentence: kind title, the opponent in the instrumental case, then the
 * footer and sub lines joined by commas.
 */
private fun GameView.cardWords(): String =
    "${game.kind.title} с ${Delegations.instrumental(opponentName)}: ${footWord()}, ${subWord()}"

/**
 * The live game this assistant has in progress — the bar's subject. Games
 * where it is your turn come first, then the most recently updated.
 */
fun barGame(all: Collection<GameItem>, assistantKey: String): GameView? =
    all.asSequence()
        .filter { listOf(it.white, it.black).any { side -> side.assistant == assistantKey } }
        .map { GameView(it) }
        .filter { !it.over && it.stuck == null }
        .sortedWith(compareByDescending<GameView> { it.myTurn }.thenByDescending { it.game.updatedAt })
        .firstOrNull()

/**
 * A one-line bar for the live game with this assistant; shown only while
 * there is such a game and something can open it. Tapping opens the match.
 */
@Composable
fun GamesBar(client: HappierClient, assistantKey: String) {
    val stored by client.games.items.collectAsState()
    val settings by client.accountSettings.collectAsState()
    // Without an opener the bar is not composed at all, since it would have nothing to do on tap.
    val open = LocalOpenGame.current ?: return
    // The pick is recomputed only when the stored map or assistantKey changes. When barGame finds
    // no live, unstuck game for the assistant, the bar vanishes.
    val view = remember(stored, assistantKey) { barGame(stored.values.map { it.item }, assistantKey) } ?: return
    // Modifier order shapes the bar. The outer padding sits outside the clip, so the margin stays
    // uncolored and untappable. Clipping before background rounds the fill, and the inner padding
    // after the tap handler insets the content inside the tappable area.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(cardColor())
            .tapClickable { open(view.game.id) }
            .heightIn(min = 44.dp)
            .padding(horizontal = 8.dp, vertical = 4.dp)
            .semantics(mergeDescendants = true) {
                // Screen readers hear the kind, the footer status and an "open board" hint as one
                // node.
                contentDescription = "${view.game.kind.title}: ${view.footWord()}. Открыть доску"
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 28dp box shrinks the board to a thumbnail, drawn without last-move or check
        // marks.
        Box(Modifier.size(28.dp), contentAlignment = Alignment.TopStart) {
            GameBoard(view.replay.last.board, view.draughts, BoardMarks(), "", Modifier.padding(6.dp))
        }
        AppText(view.game.kind.title, modifier = Modifier.padding(start = 10.dp), style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
        // weight(1f) gives the status the leftover width, ellipsized so the face and chevron
        // always fit.
        AppText(
            " · ${view.headWord()}",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            color = if (view.myTurn) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Unlike the chat card, the bar shows the opponent's face even on the player's turn.
        OpponentFace(view, settings, 28.dp, thinking = view.thinking)
        Spacer(Modifier.size(4.dp))
        Icon(Icons.Outlined.ChevronRight, contentDescription = null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * A table's card in the chat: the head line "X · {state}", the table's
 * thumbnail, then the score. Tapping it opens the table.
 */
@Composable
private fun TableChatCard(client: HappierClient, v: TableView, settings: JsonObject?, open: ((String) -> Unit)?) {
    // This id serves both the card click and the move button.
    val id = v.table.id
    // This mirrors headWord without a thinking branch. A finished table whose result word is null
    // falls back to the plain end word.
    val head = when {
        v.over -> tableResultWord(v)?.lowercase() ?: "конец"
        v.myTurn -> "ваш ход"
        else -> tableStatus(v).lowercase()
    }
    CardSurface(
        onClick = open?.let { { it(id) } },
        modifier = Modifier
            .widthIn(max = 300.dp)
            .fillMaxWidth()
            .semantics(mergeDescendants = true) {
                // The spoken form always uses the current status and score, even after the table
                // is over.
                contentDescription = "${v.kind.title}: ${tableStatus(v)}, счёт ${v.scoreLine()}"
            },
    ) {
        Column(Modifier.padding(10.dp)) {
            Row(
                Modifier.padding(start = 4.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Rounded.SportsEsports,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
                AppText(
                    "${v.kind.title} · $head",
                    modifier = Modifier.padding(start = 6.dp).weight(1f),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (open != null) {
                    Icon(
                        Icons.AutoMirrored.Outlined.OpenInNew,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // The thumbnail fills the card width and is at least 160dp tall, so it is never
            // collapsed.
            TableThumb(
                v,
                settings,
                modifier = Modifier.fillMaxWidth().heightIn(min = 160.dp),
            )
            Row(
                Modifier.padding(start = 2.dp, top = 8.dp)
                    .heightIn(min = 40.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    AppText(
                        if (v.over) v.resultTitle() else tableStatus(v),
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = if (v.myTurn) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                        maxLines = 1,
                    )
                    AppText(
                        if (v.over) v.resultLine()
                        else "счёт ${v.scoreLine()} · до ${v.setsToWin} ${TableView.winsWord(v.setsToWin)}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                    )
                }
                // As on the game card, this button appears only on the player's turn and only when
                // an opener exists.
                if (v.myTurn && open != null) {
                    PillButton("Ходить", onClick = { open(id) }, size = ButtonSize.Small)
                }
            }
        }
    }
}
