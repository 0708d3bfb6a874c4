package com.zenmerex.app.ui.games

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.games.GameKind
import com.zenmerex.app.core.games.GamePlayer
import com.zenmerex.app.core.games.GameSettings
import com.zenmerex.app.core.games.Side
import com.zenmerex.app.core.games.tables.TableRules
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.assistants.AssistantAvatar
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.NavRow
import com.zenmerex.app.ui.games.tables.NewTableBody
import com.zenmerex.app.ui.games.tables.TableDraft
import kotlin.random.Random

@Composable
private fun ColumnScope.newTableColumn(client: HappierClient, ask: NewGameAsk, kind: TableRules.Kind, onAsk: (NewGameAsk) -> Unit, onSideSet: () -> Unit, onLook: () -> Unit, onTable: (TableDraft) -> Unit) {
    // Padding applied after verticalScroll lies inside the scrolled content, so the 16dp bottom
    // gap appears only at the end.
    Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        AppText("Новая партия", modifier = Modifier.padding(start = 4.dp), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
        // While the ask holds no draft, a fresh one for this kind is built on each recomposition
        // until the first edit is stored.
        val draft = ask.draft ?: TableDraft(kind)
        // Edits are not held here. Each one goes up as a copy of the ask carrying the new draft.
        NewTableBody(client, draft, { onAsk(ask.copy(draft = it)) }, onSideSet, onLook, onTable)
    }
}

@Composable
private fun BoxScope.pictureAvatar(assistant: Assistants.Assistant) {
    AssistantAvatar(assistant.name, assistant.avatar, 76.dp)
}

private fun pickWho(who: MutableState<String?>, it: String?) {
    // A null pick is ignored, so the earlier choice stays.
    if (it != null) (who).value = it
}

@Composable
private fun modelNavRow(chosen: Assistants.Assistant, prefs: GameSettings, who: MutableState<String?>, models: MutableState<Boolean>) {
    // who.value must already hold a key when this row is shown, because the !! throws on null.
    NavRow("Модель для игр", "бережёт лимиты", Icons.Outlined.Bolt, engineLabel(chosen, prefs.engineOf(who.value!!, chosen.session.agent))) {
        (models).value = true
    }
}

private fun pickColor(color: MutableState<Side?>, it: Side) {
    (color).value = it
}

private fun startGame(chosen: Assistants.Assistant?, prefs: GameSettings, client: HappierClient, onStart: (GameKind, GamePlayer, Side?) -> Unit, kind: GameKind, who: MutableState<String?>, color: MutableState<Side?>) {
    // Without a chosen assistant or a picked key nothing starts, and onStart is never called.
    val a = chosen ?: return
    val key = who.value ?: return
    // No side picked: choose one at random
    val side = color.value ?: (if (Random.nextBoolean()) Side.White else Side.Black)
    // Neither model nor engine saved for this assistant yet: save its light model
    if (prefs.models[key] == null && prefs.engines[key] == null) GameSettings.lightModel(a.session.agent, a.session.models)?.let { saveGameModel(client, key, it, true) }
    // The side passed here is always the resolved one, never null, although the callback accepts
    // null.
    onStart(kind, GamePlayer.assistant(key, a.name, a.session.agent?.id), side)
}
