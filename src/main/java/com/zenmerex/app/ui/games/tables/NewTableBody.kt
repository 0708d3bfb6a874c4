/*
 * Turns a table draft into the screen that edits it and into the TableStart built from it.
 * NewTableBody keeps no state of its own: every control copies the draft and passes the copy up
 * through onDraft, so each edit arrives back as a new draft parameter. tableStartOf uses the same
 * assistant list and the same draft fields, and calls assistantSeat for each picked assistant key.
 * Only the first seats - 1 picks count in both functions, because the host always takes the first
 * place.
 */
package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.Style
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.games.GameSettings
import com.zenmerex.app.core.games.tables.Durak
import com.zenmerex.app.core.games.tables.ServerTables
import com.zenmerex.app.core.games.tables.TableCards
import com.zenmerex.app.core.games.tables.TableRules
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.NavRow
import com.zenmerex.app.ui.PillButton
import com.zenmerex.app.ui.SegmentedControl
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * An assistant's place at a table: its key (machine and name, the machine deals), name and agent;
 * null when the assistant is not on a computer.
 */
internal fun assistantSeat(client: HappierClient, a: Assistants.Assistant): JsonObject? {
    // NewTableBody offers only assistants that pass this same machine test, so its choices and the
    // seats built here agree.
    if (a.session.machineId == null) return null
    // A session without an avatar key cannot be matched to a picked key, so it gets no seat.
    val key = Assistants.avatarKey(a.session) ?: return null
    return ServerTables.seat("assistant", assistant = key, name = a.name, agent = a.session.agent?.id)
}

/**
 * The start of a table set up as [draft]: this account at the head, then each picked assistant in
 * its place and a free place for each friend; the game's options, and the own side deck for
 * Twenty-One. Null when a picked assistant cannot sit.
 */
fun tableStartOf(client: HappierClient, draft: TableDraft, chat: String? = null): TableStart? {
    val settings = client.accountSettings.value
    val assistants = Assistants.list(client.sessions.value.values, settings)
    // With seats 3 and picks [a, FRIEND, b], only a and FRIEND count: this gives a's seat and a
    // pending human place. The return null leaves tableStartOf itself as soon as a key matches no
    // listed assistant or assistantSeat refuses it.
    val others = draft.assistants.take(draft.seats - 1).map { key ->
        if (key == TableDraft.FRIEND) ServerTables.seat("human", pending = true)
        else assistants.firstOrNull { Assistants.avatarKey(it.session) == key }?.let { assistantSeat(client, it) } ?: return null
    }
    // Only the chosen kind's options go in: setsToWin for Twenty-One; mode, deck and throwIn for
    // Durak. The timer is added for any kind, but only when it is set.
    val options = buildMap<String, JsonElement> {
        when (draft.kind) {
            TableRules.Kind.TwentyOne -> put("setsToWin", JsonPrimitive(draft.setsToWin))
            TableRules.Kind.Durak -> {
                put("mode", JsonPrimitive(draft.mode)); put("deck", JsonPrimitive(draft.deck)); put("throwIn", JsonPrimitive(draft.throwIn))
            }
            else -> Unit
        }
        draft.timer?.let { put("timer", JsonPrimitive(it)) }
    }
    // The side deck comes from the account's game settings, and only Twenty-One sends one.
    val deck = if (draft.kind == TableRules.Kind.TwentyOne) GameSettings.of(settings).sideDeck else null
    // The host seat is always first, then the other places in draft order. The table starts
    // waiting when a counted place is left for a friend.
    return TableStart(
        draft.kind, listOf(ServerTables.seat("human", host = true)) + others, options, deck, chat,
        waiting = TableDraft.FRIEND in draft.assistants.take(draft.seats - 1),
    )
}

/**
 * The setup of a new card table: how many places and who sits in each (an assistant or a friend),
 * the game's rules and the turn timer, links to the side set and the table's look, and the start.
 * Each change goes up through [onDraft]; the start hands the finished draft to [onTable].
 */
@Composable
fun NewTableBody(
    client: HappierClient,
    draft: TableDraft,
    onDraft: (TableDraft) -> Unit,
    onSideSet: () -> Unit,
    onLook: () -> Unit,
    onTable: (TableDraft) -> Unit,
) {
    val sessions by client.sessions.collectAsState()
    val settings by client.accountSettings.collectAsState()
    // This is recomputed only when sessions or settings change.
    val assistants = remember(sessions, settings) { Assistants.list(sessions.values, settings).filter { it.session.machineId != null } }
    // This is the upper bound of the place count. For Durak it depends on the chosen deck.
    val most = when (draft.kind) {
        TableRules.Kind.Durak -> Durak.seatsMax(draft.deck)
        TableRules.Kind.TwentyOne -> 4
        else -> 2
    }
    // Assistants without an avatar key cannot be picked. The friend choice always comes last.
    val choices = assistants.mapNotNull { a -> Assistants.avatarKey(a.session)?.let { it to a.name } } + (TableDraft.FRIEND to "Друг")
    // Every place past the own one needs someone; an assistant sits once.
    val picked = List(draft.seats - 1) { draft.assistants.getOrNull(it)?.ifEmpty { null } }
    // The friend key may repeat because it is filtered out before the duplicate check. So [a,
    // FRIEND, FRIEND] is ready, but [a, a] is not.
    val ready = picked.all { it != null } && picked.filter { it != TableDraft.FRIEND }.let { it.size == it.toSet().size }

    AppText(draft.kind.title, Modifier.padding(start = 4.dp, top = 8.dp), style = MaterialTheme.typography.titleMedium)
    Group("Места") {
        // The shown selection is clamped to 2..most, so a count left over from a larger deck still
        // marks a segment.
        SegmentedControl((2..most).map { it to "$it" }, draft.seats.coerceIn(2, most), Modifier.fillMaxWidth().padding(12.dp)) {
            onDraft(draft.copy(seats = it))
        }
        for (i in 0 until draft.seats - 1) {
            AppText("Место ${i + 2}", Modifier.padding(start = 16.dp, top = 4.dp), style = MaterialTheme.typography.labelMedium)
            SegmentedControl(choices, picked[i], Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) { key ->
                val list = picked.toMutableList()
                list[i] = key
                onDraft(draft.copy(assistants = list.map { it.orEmpty() }))
            }
        }
    }
    Group("Правила") {
        when (draft.kind) {
            TableRules.Kind.TwentyOne -> SegmentedControl((1..5).map { it to "до $it" }, draft.setsToWin, Modifier.fillMaxWidth().padding(12.dp)) {
                onDraft(draft.copy(setsToWin = it))
            }
            TableRules.Kind.Durak -> {
                SegmentedControl(listOf("throw" to "Подкидной", "transfer" to "Переводной"), draft.mode, Modifier.fillMaxWidth().padding(12.dp)) {
                    onDraft(draft.copy(mode = it))
                }
                SegmentedControl(TableCards.DECK_SIZES.map { it to "$it карт" }, draft.deck, Modifier.fillMaxWidth().padding(12.dp)) {
                    // A smaller deck also lowers the place count to that deck's maximum, so the
                    // draft never keeps more places than Durak allows.
                    onDraft(draft.copy(deck = it, seats = draft.seats.coerceAtMost(Durak.seatsMax(it))))
                }
                SegmentedControl(listOf("all" to "Подкидывают все", "neighbors" to "Только соседи"), draft.throwIn, Modifier.fillMaxWidth().padding(12.dp)) {
                    onDraft(draft.copy(throwIn = it))
                }
            }
            else -> Unit
        }
        // The null entry is the no-timer choice, and it maps to no timer option in tableStartOf.
        SegmentedControl(listOf<Pair<Int?, String>>(null to "Без таймера", 15 to "15 с", 30 to "30 с", 60 to "1 мин", 120 to "2 мин"),
            draft.timer, Modifier.fillMaxWidth().padding(12.dp)) { onDraft(draft.copy(timer = it)) }
    }
    Group {
        // The side set link appears only for Twenty-One, the one kind whose start carries a side
        // deck.
        if (draft.kind == TableRules.Kind.TwentyOne) NavRow("Свой набор", icon = Icons.Outlined.Style, onClick = onSideSet)
        NavRow("Оформление", icon = Icons.Outlined.Palette, onClick = onLook)
    }
    // Picks beyond the current place count are dropped before the draft is handed on. The button
    // stays disabled until every place is filled and no assistant repeats.
    PillButton("Начать", { onTable(draft.copy(assistants = picked.map { it.orEmpty() })) }, Modifier.fillMaxWidth().padding(top = 16.dp), enabled = ready)
}
