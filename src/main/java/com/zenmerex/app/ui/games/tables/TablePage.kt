/*
 * Draws and drives a card table. tableRefusal maps refusal codes to player text. tableAct sends
 * one move for the own seat and returns the refusal code or null. TablePage draws the board, a
 * status line and the buttons of the moment. Every move goes act → tableAct → tableRefusal, while
 * start and cancel go through launchOp. Both paths clear notice first and set it on failure.
 * notice replaces the status line while it is set, and now ticks once a second to drive the timer
 * bar and bubbles.
 */
package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.games.GameSettings
import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.games.tables.TableRules
import com.zenmerex.app.core.games.tables.TableView
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.ButtonKind
import com.zenmerex.app.ui.PillButton
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.min

/** What a refused table move tells the player. */
fun tableRefusal(code: String?): String = when (code) {
    "not_your_turn" -> "Сейчас не ваш ход"
    "illegal_move" -> "Так ходить нельзя"
    "stale" -> "Стол изменился — посмотрите и сходите ещё раз"
    "over" -> "Партия уже окончена"
    "dealing" -> "Идёт раздача"
    "rules" -> "Обновите приложение — эта партия по новым правилам"
    "broken" -> "Партия остановлена"
    else -> "Не получилось — проверьте связь"
}

/**
 * Plays [action] for the own seat at [table]: through the server for a table with friends, else on
 * the stored table. The refusal's code when it is not taken.
 */
suspend fun tableAct(client: HappierClient, table: TableItem, action: String): String? {
    // Without a human seat nothing is sent, and the refusal code comes back at once.
    val seat = table.humanSeat ?: return "not_your_turn"
    // A local table applies the move inside TablePlay.change, passing the seat, the action, the
    // log's current length and the clock.
    val r = if (table.server) TablePlay.friendMove(client, table, action)
    else TablePlay.change(client, table.id) { it.act(seat, action, it.log.size, System.currentTimeMillis()) }
    // Any result that is not Refused means the move was taken, so the function returns null.
    return (r as? TableItem.Change.Refused)?.code
}

/**
 * A card table's page: the table drawn on its stage (Durak or Twenty-One) in the account's look,
 * the line of what is going on, and the buttons of the moment — start or cancel a waiting table,
 * take or pass in Durak, stand or end the turn in Twenty-One.
 */
@Composable
fun TablePage(client: HappierClient, table: TableItem, modifier: Modifier = Modifier) {
    val settings by client.accountSettings.collectAsState()
    val prefs = GameSettings.of(settings)
    val scope = rememberCoroutineScope()
    // The view is rebuilt only when a new table instance arrives.
    val v = remember(table) { TableView(table) }
    // Keyed on the id, a refusal survives updates of the same table but clears on a different one.
    var notice by remember(table.id) { mutableStateOf<String?>(null) }
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Bubbles and the turn timer follow the clock.
    LaunchedEffect(Unit) { while (true) { delay(1_000); now = System.currentTimeMillis() } }
    // The background counts as dark when its luminance is below 0.5.
    val dark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    val style = TableStyle.of(prefs.tableStyle)
    val felt = Felt.of(prefs.look?.cloth)
    // For seat i, this gives the avatar of that seat's assistant, or an empty string for a seat
    // with no assistant.
    val packOf: (Int) -> String = { i -> v.assistantOf(i)?.let { Assistants.avatarByKey(settings, it) }.orEmpty() }
    // A seat index past the list passes null to DeckArt.of.
    val deckOf: (Int) -> DeckArt = { i -> DeckArt.of(table.seats.getOrNull(i)?.look?.cards) }
    // This is the share of the turn left, and only when the account's limit is positive and
    // someone is to move. With a 30 s limit and 12 s gone, it is 1 - 12000/30000 = 0.6; past 30 s
    // it clamps to 0.
    val timer = prefs.tableTimer.takeIf { it > 0 && v.turn != null }?.let { limit ->
        (1f - (now - table.waitingSince) / (limit * 1000f)).coerceIn(0f, 1f)
    }

    fun act(action: String) {
        notice = null
        scope.launch {
            // A thrown error becomes its ErrorText string, which also goes through tableRefusal.
            // Since it matches no code there, it shows the connection message.
            val code = runCatching { tableAct(client, table, action) }.getOrElse { ErrorText.of(it) }
            if (code != null) notice = tableRefusal(code)
        }
    }

    fun launchOp(block: suspend () -> Unit) {
        notice = null
        // Unlike act, a failure here is shown as ErrorText directly, without going through
        // tableRefusal.
        scope.launch { runCatching { block() }.onFailure { notice = ErrorText.of(it) } }
    }

    Column(modifier.fillMaxSize()) {
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
            // Taking the smaller of the two ratios keeps the whole Stage.W by Stage.H stage inside
            // the box on both axes.
            val k = min(maxWidth.value / Stage.W, maxHeight.value / Stage.H)
            val s = Stage(k, LocalDensity.current.fontScale, maxWidth.value)
            Box(Modifier.size(s.d(Stage.W), s.d(Stage.H))) {
                when (table.kind) {
                    TableRules.Kind.Durak -> DurakBoard(
                        BoardD(v, style, dark, packOf, deckOf, timer, now, prefs.replies, prefs.phrases, felt,
                            waiting = v.waiting, common = DeckArt.of(prefs.look?.cards)),
                        s, ::act,
                    )
                    TableRules.Kind.TwentyOne -> TwentyOneBoard(
                        Board21(v, style, dark, null, packOf, deckOf, timer, now, prefs.replies, felt,
                            common = DeckArt.of(prefs.look?.cards)),
                        s,
                    ) { card, sign -> if (card != null) act(if (card[0] == '±') "play:$card:$sign" else "play:$card") }
                    else -> Unit
                }
            }
        }
        // The status line joins head and sub with " · ", or shows head alone when sub is empty.
        val line = notice ?: v.status(null).let { (head, sub) -> if (sub.isEmpty()) head else "$head · $sub" }
        AppText(
            line, Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
            color = if (notice != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 2,
        )
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            val mod = Modifier.weight(1f)
            // The order matters. A finished table shows no buttons, and a waiting table shows
            // start and cancel to the host only. Move buttons appear only on the own turn.
            when {
                v.over -> Unit
                v.waiting -> {
                    if (v.isHost()) PillButton("Начать", { launchOp { startTable(client, table.id) } }, mod)
                    if (v.isHost()) PillButton("Отменить стол", { launchOp { TablePlay.cancel(client, table.id) } }, mod, kind = ButtonKind.Secondary)
                }
                table.kind == TableRules.Kind.Durak && v.myTurn -> {
                    if (v.canTake) PillButton("Беру", { act("take") }, mod, kind = ButtonKind.Secondary)
                    // In the throw phase the pass button ends the round; otherwise it passes.
                    if (v.canPass) PillButton(if (v.phase == "throw") "Бито" else "Пас", { act("pass") }, mod)
                }
                table.kind == TableRules.Kind.TwentyOne && v.myTurn -> {
                    PillButton("Хватит", { act("stand") }, mod, kind = ButtonKind.Secondary)
                    PillButton("Закончить ход", { act("end") }, mod)
                }
            }
        }
    }
}
