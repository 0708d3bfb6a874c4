/*
 * The games section. A back stack of GamesPlace values decides the page, and the last entry is the
 * one shown. The new-game sheet, the play-with-friend dialog and an error notice are drawn over it
 * from their own states. Starting a game goes from a home row to a NewGameAsk in the sheet, then
 * to GamePlay, TablePlay or a friend's table, and the started game is pushed on the stack.
 * GamePage shows a stored board game, a board-kind table as a board game, or a card table on its
 * own page, and sends moves through moveGame or moveTable.
 */
package com.zenmerex.app.ui.games

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.material.icons.outlined.Style
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.games.GameKind
import com.zenmerex.app.core.games.GameMove
import com.zenmerex.app.core.games.GamePlay
import com.zenmerex.app.core.games.GameView
import com.zenmerex.app.core.games.Side
import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.games.tables.TableView
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.EmptyState
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.GroupTitle
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.IconButton
import com.zenmerex.app.ui.NavRow
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.PageBar
import com.zenmerex.app.ui.PillButton
import com.zenmerex.app.ui.ButtonKind
import com.zenmerex.app.ui.RowDivider
import com.zenmerex.app.ui.achievements.AchievementsPage
import com.zenmerex.app.ui.games.tables.SideSetPage
import com.zenmerex.app.ui.games.tables.TableLookPage
import com.zenmerex.app.ui.games.tables.TablePage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The games: the home with the games going and played and a row to start each game, the game
 * pages, and the game settings. [openLink] (a game id and when it was asked) opens that game;
 * [onPlayWithAgent] opens the chat of the assistant a new game was started with.
 */
@Composable
fun GamesScreen(
    client: HappierClient,
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
    openLink: Pair<String, Long>? = null,
    onPlayWithAgent: (String) -> Unit,
    prefs: AppPrefs,
) {
    val scope = rememberCoroutineScope()
    // The stack starts with Home and back only pops while more than one place is left, so
    // stack.last() always has a place.
    val stack = remember { mutableStateListOf<GamesPlace>(GamesPlace.Home) }
    val newGame = remember { mutableStateOf<NewGameAsk?>(null) }
    // Holds the sheet's ask while a settings page opened from the sheet is shown. Example: with
    // the sheet open, the card-set link pushes SideSet and hides the sheet; back pops SideSet and
    // the same ask shows again.
    val resume = remember { mutableStateOf<NewGameAsk?>(null) }
    // Title and text of the last failure, shown as an error notice until it is dismissed.
    val failed = remember { mutableStateOf<Pair<String, String>?>(null) }
    var friendFor by remember { mutableStateOf<GameKind?>(null) }
    val back = { gamesScreenBodyBack(stack, onBack, resume, newGame) }
    // A failed load is dropped here, and the lists show whatever is stored.
    LaunchedEffect(client) { runCatching { client.games.load() } }
    // Keyed on the whole pair, so the same game asked for again with a new time still opens.
    LaunchedEffect(openLink) {
        val id = openLink?.first ?: return@LaunchedEffect
        // Whatever was open is dropped first, so back from the linked game goes to the home.
        gamesScreenBodyHome(stack)
        stack.add(GamesPlace.Game(id))
    }

    Column(modifier) {
        failed.value?.let { (title, text) ->
            Notice(text = text, title = title, error = true, onDismiss = { failed.value = null })
        }
        when (val place = stack.last()) {
            GamesPlace.Home, GamesPlace.All -> GamesHome(
                client, all = place == GamesPlace.All, onBack = back,
                onPick = { g -> newGame.value = NewGameAsk(kind = g.board ?: GameKind.Chess, table = g.table) },
                onOpen = { stack.add(GamesPlace.Game(it)) },
                onAll = { stack.add(GamesPlace.All) },
                onSettings = { stack.add(GamesPlace.Settings) },
            )
            is GamesPlace.Of -> {
                // A game's own place starts that game.
                LaunchedEffect(place) {
                    // This place only turns into the sheet for its game and pops itself, so the
                    // page under it stays shown with the sheet on top.
                    newGame.value = NewGameAsk(kind = place.game.board ?: GameKind.Chess, table = place.game.table)
                    stack.removeAt(stack.lastIndex)
                }
            }
            is GamesPlace.Game -> GamePage(client, place.id, back) { newGame.value = it }
            GamesPlace.Settings -> Column(Modifier.fillMaxSize()) {
                PageBar(title = "Настройки игр", onBack = back)
                Column(Modifier.padding(16.dp)) {
                    Group {
                        NavRow(title = "Свой набор карт", icon = Icons.Outlined.Style, hue = Hue.Green) { stack.add(GamesPlace.SideSet) }
                        RowDivider()
                        NavRow(title = "Вид стола и доски", icon = Icons.Outlined.Palette, hue = Hue.Violet) { stack.add(GamesPlace.Look) }
                        RowDivider()
                        NavRow(title = "Модели ассистентов", icon = Icons.Outlined.AutoAwesome, hue = Hue.Pink) { stack.add(GamesPlace.Models) }
                        RowDivider()
                        NavRow(title = "Достижения", icon = Icons.Outlined.EmojiEvents, hue = Hue.Amber) { stack.add(GamesPlace.Achievements) }
                    }
                }
            }
            GamesPlace.SideSet -> SideSetPage(client, back)
            GamesPlace.Look -> TableLookPage(client, back)
            GamesPlace.Models -> GameModels(client, back)
            GamesPlace.Achievements -> Column(Modifier.fillMaxSize()) {
                PageBar(title = "Достижения", onBack = back)
                Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) { AchievementsPage(client) }
            }
        }
    }

    newGame.value?.let { ask ->
        NewGameSheet(
            client, ask,
            onDismiss = { newGame.value = null },
            onAsk = { gamesScreenBodyAsk(newGame, client, scope, stack, failed, it) },
            onSideSet = { resume.value = ask; newGame.value = null; stack.add(GamesPlace.SideSet) },
            onLook = { resume.value = ask; newGame.value = null; stack.add(GamesPlace.Look) },
            onTable = { start ->
                newGame.value = null
                scope.launch {
                    // A started table is pushed straight onto the stack; a failure shows the table
                    // notice with the error text.
                    runCatching { TablePlay.begin(client, start.kind, start.seats, start.options, start.deck, start.chat, start.waiting) }
                        .onSuccess { stack.add(GamesPlace.Game(it)) }
                        .onFailure { failed.value = "Стол не открылся" to ErrorText.of(it) }
                }
            },
            onFriend = { kind -> newGame.value = null; friendFor = kind },
        ) { kind, player, side ->
            newGame.value = null
            scope.launch {
                // The chat is that of the assistant whose avatar key equals the player's assistant
                // key; with no match it is null.
                val assistants = Assistants.list(client.sessions.value.values, client.accountSettings.value)
                val chat = assistants.firstOrNull { Assistants.avatarKey(it.session) == player.assistant }?.session?.id
                // When that chat is found, the new game opens in it through onPlayWithAgent;
                // otherwise the game page is pushed.
                runCatching { GamePlay.begin(client, kind, player, side, chat) }
                    .onSuccess { id -> if (chat != null) onPlayWithAgent(chat) else stack.add(GamesPlace.Game(id)) }
                    .onFailure { failed.value = "Партия не началась" to ErrorText.of(it) }
            }
        }
    }
    // A kind without a boardTable shows no friend dialog.
    friendFor?.let { kind ->
        PlayWithFriend(client, PlayGame.of(kind).boardTable ?: return@let, onDismiss = { friendFor = null }) { id ->
            friendFor = null
            // An accepted friend game opens on its own page.
            stack.add(GamesPlace.Game(id))
        }
    }
}

/** Back: closes the new-game sheet, else leaves the page (reopening the sheet it was left for), else the games. */
internal fun gamesScreenBodyBack(
    stack: SnapshotStateList<GamesPlace>,
    onBack: () -> Unit,
    resume: MutableState<NewGameAsk?>,
    newGame: MutableState<NewGameAsk?>,
) {
    // Example: with the sheet open over a Game page, back closes only the sheet; the next back
    // pops Game to Home; at Home alone, onBack leaves the games.
    when {
        newGame.value != null -> newGame.value = null
        stack.size > 1 -> {
            stack.removeAt(stack.lastIndex)
            // A page opened from the sheet reopens the sheet with the same ask, once only, because
            // resume is cleared here.
            resume.value?.let { newGame.value = it; resume.value = null }
        }
        else -> onBack()
    }
}

/** Back to the games home, whatever was open. */
internal fun gamesScreenBodyHome(stack: SnapshotStateList<GamesPlace>) {
    stack.clear()
    stack.add(GamesPlace.Home)
}

/**
 * A new ask from the new-game sheet: a card table without a draft opens its lobby, where places are
 * filled; anything else shows the sheet for the new ask.
 */
internal fun gamesScreenBodyAsk(
    newGame: MutableState<NewGameAsk?>,
    client: HappierClient,
    scope: CoroutineScope,
    stack: SnapshotStateList<GamesPlace>,
    failed: MutableState<Pair<String, String>?>,
    ask: NewGameAsk,
) {
    val table = ask.table
    // Example: chess, which has no table, goes to the sheet; a card table with a draft goes to the
    // sheet; a card table without a draft opens its lobby at once.
    if (table == null || ask.draft != null || table.board) {
        newGame.value = ask
        return
    }
    newGame.value = null
    scope.launch {
        // Opens the table's lobby with the 0 and null given here and pushes its page; a failure
        // shows the same notice as a failed start.
        runCatching { TablePlay.lobbyFor(client, table, 0, null) }
            .onSuccess { stack.add(GamesPlace.Game(it)) }
            .onFailure { failed.value = "Стол не открылся" to ErrorText.of(it) }
    }
}

/** The games going (mine to move first), then the games to start, then the ones played. */
@Composable
private fun GamesHome(
    client: HappierClient,
    all: Boolean,
    onBack: () -> Unit,
    onPick: (PlayGame) -> Unit,
    onOpen: (String) -> Unit,
    onAll: () -> Unit,
    onSettings: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val stored by client.games.items.collectAsState()
    val tables by client.allTables.collectAsState()
    val settings by client.accountSettings.collectAsState()
    // Both kinds are wrapped in one Going list so they can be split and sorted together.
    val games = remember(stored, tables) {
        stored.values.map { Going.Board(GameView(it.item)) } + tables.values.map { Going.Table(TableView(it)) }
    }
    // over decides the group: unfinished games are going and finished ones are past.
    val (going, past) = games.partition { g ->
        when (g) {
            is Going.Board -> !g.v.over
            is Going.Table -> !g.v.over
        }
    }
    Column(Modifier.fillMaxSize()) {
        PageBar(title = if (all) "Все партии" else "Игры", onBack = onBack) {
            if (!all) IconButton(onClick = onSettings, title = "Настройки игр") { Icon(Icons.Outlined.Style, null) }
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (going.isNotEmpty()) {
                GroupTitle("Идут", going.size)
                // false sorts before true, so games where it is my turn come first, then the
                // newest "at" within each group. Example: (mine, 5), (theirs, 9), (mine, 7) order
                // as (mine, 7), (mine, 5), (theirs, 9).
                going.sortedWith(compareBy({ !it.myTurn }, { -it.at })).forEach { g ->
                    val id = when (g) { is Going.Board -> g.v.game.id; is Going.Table -> g.v.table.id }
                    // Only a card table gets a cancel action, and a failure to cancel is ignored.
                    HomeGoingCard(g, settings, onCancel = (g as? Going.Table)?.let { t ->
                        { scope.launch { runCatching { TablePlay.cancel(client, t.v.table.id) } } }
                    }) { onOpen(id) }
                }
            }
            if (!all) {
                GroupTitle("Играть")
                Group {
                    // Only ready games are offered, with a divider between rows but not before the
                    // first.
                    PlayGame.entries.filter { it.ready }.forEachIndexed { i, g ->
                        if (i > 0) RowDivider()
                        NavRow(title = g.title, subtitle = g.sub, icon = Icons.Outlined.SportsEsports, hue = Hue.Violet) { onPick(g) }
                    }
                }
            }
            if (past.isNotEmpty()) {
                // The home lists only the five newest past games; the all-games page lists every
                // one of them, newest first.
                GroupTitle("Сыграно", past.size)
                (if (all) past else past.sortedByDescending { it.at }.take(5)).sortedByDescending { it.at }.forEach { g ->
                    val id = when (g) { is Going.Board -> g.v.game.id; is Going.Table -> g.v.table.id }
                    PastGameRow(g) { onOpen(id) }
                }
                // The link to all games appears only when some past games were left out.
                if (!all && past.size > 5) PillButton("Все партии", onAll, kind = ButtonKind.Secondary)
            }
            // Shown when there are no games at all, under the play rows.
            if (games.isEmpty()) Hint("Партий пока нет — начните любую игру выше")
        }
    }
}

@Composable
private fun Hint(text: String) = AppText(text, Modifier.padding(vertical = 12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)

/**
 * One game: a board game (against an assistant, or a friend's chess or draughts table) is played on
 * its board; a card table on its table page.
 */
@Composable
private fun GamePage(client: HappierClient, id: String, onBack: () -> Unit, onAgain: (NewGameAsk) -> Unit) {
    val scope = rememberCoroutineScope()
    val stored by client.games.items.collectAsState()
    val tables by client.allTables.collectAsState()
    var refused by remember(id) { mutableStateOf<String?>(null) }
    // A stored board game wins over a table with the same id; tables are looked up only when no
    // game is stored.
    val game = stored[id]?.item
    val table = if (game == null) tables[id] else null
    // A board-kind table is turned into a board game seen from the human seat, so it plays on the
    // same board page.
    val asBoard = table?.takeIf { it.kind.board }?.let { it.asBoardGameOf(it.humanSeat) }
    val view = remember(game, asBoard) { (game ?: asBoard)?.let { GameView(it) } }
    Column(Modifier.fillMaxSize()) {
        PageBar(title = view?.game?.kind?.title ?: table?.kind?.title ?: "Партия", onBack = onBack)
        when {
            view != null -> BoardPage(view, refused) { move ->
                refused = null
                scope.launch {
                    // The old refusal is cleared before the move is sent. The new value is the
                    // returned code, null when the move was taken, or the error text when the call
                    // fails, which refusalWords shows unchanged.
                    val code = runCatching {
                        // table is non-null here, because a view exists without a stored game only
                        // when it came from a board table.
                        if (game != null) moveGame(client, view, move) else moveTable(client, table!!, move)
                    }.getOrElse { ErrorText.of(it) }
                    refused = code
                }
            }
            // Card tables are not drawn as a board; TablePage draws them.
            table != null -> TablePage(client, table, Modifier.weight(1f))
            else -> EmptyState(Icons.Outlined.SportsEsports, "Партия не найдена", "Она могла закончиться на другом устройстве")
        }
        // A finished board game offers another one of the same kind with the same assistant,
        // passing this game's id as again.
        if (view != null && view.over) {
            Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.End) {
                PillButton("Ещё партию", {
                    onAgain(NewGameAsk(kind = view.game.kind, assistant = view.game.assistant?.assistant, again = id))
                })
            }
        }
    }
}

/** Plays [move] in a game against an assistant; the refusal's code when it is not taken. */
private suspend fun moveGame(client: HappierClient, view: GameView, move: GameMove): String? {
    // With no side of mine, the move is refused with the not-your-turn code that refusalWords
    // knows.
    val side = view.me ?: return "not_your_turn"
    // The change gets the current move count and the time of the game it is applied to, along with
    // the move.
    val r = GamePlay.change(client, view.game.id) { it.play(side, move.id, it.moves.size, System.currentTimeMillis()) }
    // Any outcome other than Refused counts as taken and yields null.
    return (r as? com.zenmerex.app.core.games.GameChange.Refused)?.code
}

/** Plays [move] at a board table: through the server for a friend's table, else on the stored table. */
private suspend fun moveTable(client: HappierClient, table: TableItem, move: GameMove): String? {
    // Without a human seat there is nothing to play.
    val seat = table.humanSeat ?: return "not_your_turn"
    // A server table's move goes through TablePlay.friendMove; any other table changes the stored
    // table with its log size and the time.
    val r = if (table.server) TablePlay.friendMove(client, table, move.id)
    else TablePlay.change(client, table.id) { it.act(seat, move.id, it.log.size, System.currentTimeMillis()) }
    return (r as? TableItem.Change.Refused)?.code
}

/**
 * The board of a game: a tap on one of my pieces marks where it may go, a tap on one of those
 * squares plays the move; [refused] tells why the last move was not taken.
 */
@Composable
private fun BoardPage(view: GameView, refused: String?, onMove: (GameMove) -> Unit) {
    // Keyed on the move count, so any move played, by either side, clears the selection.
    var from by remember(view.game.moves.size) { mutableStateOf<Int?>(null) }
    // When it is not my turn there are no legal moves, so nothing can be selected or played.
    val legal = if (view.myTurn) view.replay.moves else emptyList()
    val targets = legal.filter { it.from == from }
    val last = view.replay.played.lastOrNull()
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        AppText(
            when {
                // An end without a winner reads as a draw, and a winner equal to my side as a win.
                view.over -> view.end?.let { e -> if (e.winner == null) "Ничья" else if (e.winner == view.me) "Победа" else "Поражение" } ?: ""
                view.myTurn -> "Ваш ход"
                else -> "Ходит ${view.opponentName}"
            },
            style = MaterialTheme.typography.titleMedium,
        )
        GameBoard(
            view.replay.last.board, view.draughts,
            BoardMarks(last = listOfNotNull(last?.from, last?.to), selected = from, dots = targets.map { it.to },
                check = view.replay.last.check),
            "${view.game.kind.title}: ${view.replay.texts.lastOrNull() ?: "начало"}",
            Modifier.widthIn(max = 560.dp),
            flipped = view.me == Side.Black,
            onSquare = if (view.myTurn) { square ->
                val move = targets.firstOrNull { it.to == square }
                when {
                    // Tapping a square that one of the selected piece's moves reaches plays that
                    // move. Tapping a square where some legal move starts selects that square
                    // instead, and any other tap clears the selection. Example: with e2 selected,
                    // e4 plays e2-e4, g1 selects g1, and h5 clears.
                    move != null -> { from = null; onMove(move) }
                    legal.any { it.from == square } -> from = square
                    else -> from = null
                }
            } else null,
        )
        refused?.let { Notice(text = refusalWords(it), error = true) }
        if (view.replay.texts.isNotEmpty()) {
            // Moves are shown two to a numbered pair: "e4", "e5", "Nf3" read "1. e4 e5  2. Nf3".
            AppText(view.replay.texts.chunked(2).mapIndexed { i, p -> "${i + 1}. ${p.joinToString(" ")}" }.joinToString("  "),
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** A refused move in words. */
internal fun refusalWords(code: String): String = when (code) {
    "not_your_turn" -> "Сейчас не ваш ход"
    "illegal_move" -> "Так ходить нельзя"
    "stale" -> "Партия изменилась — посмотрите на доску ещё раз"
    "over" -> "Партия уже закончилась"
    else -> code
}

/** The models the assistants play with: one row an assistant, opening its model sheet. */
@Composable
private fun GameModels(client: HappierClient, onBack: () -> Unit) {
    val sessions by client.sessions.collectAsState()
    val settings by client.accountSettings.collectAsState()
    // Rebuilt when the sessions or the settings change.
    val assistants = remember(sessions, settings) { Assistants.list(sessions.values, settings) }
    var open by remember { mutableStateOf<Assistants.Assistant?>(null) }
    Column(Modifier.fillMaxSize()) {
        PageBar(title = "Модели ассистентов", onBack = onBack)
        Column(Modifier.padding(16.dp)) {
            Group {
                assistants.forEachIndexed { i, a ->
                    if (i > 0) RowDivider()
                    NavRow(title = a.name, icon = Icons.Outlined.AutoAwesome, hue = Hue.Pink) { open = a }
                }
            }
        }
    }
    // An assistant without an avatar key gets no sheet; closing the sheet clears open.
    open?.let { a -> Assistants.avatarKey(a.session)?.let { key -> GameModelSheet(client, a, key) { open = null } } }
}
