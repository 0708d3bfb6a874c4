package com.zenmerex.app.ui.games

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.accounts.ConnectedAccounts
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.games.GameEngine
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.assistants.AssistantAvatar
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.settings.AccountChoiceRow

/** Account picker for the game engine; the native choice clears the stored account. */
@Composable
private fun GameModelAccountRow(
    client: HappierClient,
    e: GameEngine,
    machineId: String?,
    draft: MutableState<GameEngine>,
    failed: MutableState<Boolean>,
    key: String,
    chatAgent: AgentKind,
) {
    val accounts = client.accounts
    // Accounts are offered for the engine's agent, not chatAgent, so the choices match the model
    // that will run the game.
    val modelAgent = e.agent
    // A null account and the native choice are the same state: reading maps null to Native, and
    // saving Native stores null.
    val account = e.account ?: ConnectedAccounts.Choice.Native
    // e is a remember key so the callback is rebuilt with the current engine; a stale copy would
    // write back old model and note fields along with the new account.
    AccountChoiceRow(
        accounts = accounts,
        kind = modelAgent,
        current = account,
        client = client,
        machineId = machineId,
        onChange = remember(draft, client, key, chatAgent, e) {
            { choice: ConnectedAccounts.Choice ->
                gameModelSave(
                    client, draft, failed, key, chatAgent,
                    e.copy(
                        account = if (choice == ConnectedAccounts.Choice.Native) null
                            else ConnectedAccounts.bindings(e.agent, choice),
                    ),
                )
            }
        },
    )
}

/**
 * Only the model field changes; a null m is stored as given.
 */
private fun saveModel(
    client: HappierClient, draft: MutableState<GameEngine>, failed: MutableState<Boolean>,
    key: String, chatAgent: AgentKind, e: GameEngine, m: String?,
) = gameModelSave(client, draft, failed, key, chatAgent, e.copy(model = m))

/** A blank value is stored as null. */
private fun saveNote(
    client: HappierClient, draft: MutableState<GameEngine>, failed: MutableState<Boolean>,
    key: String, chatAgent: AgentKind, e: GameEngine, n: String?,
) = gameModelSave(client, draft, failed, key, chatAgent, e.copy(modelNote = n?.ifBlank { null }))

@Composable
private fun AssistantModelInfo(a: Assistants.Assistant, failed: MutableState<Boolean>) {
    AppText("Модель для игр", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
    Row(Modifier.padding(top = 8.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        AssistantAvatar(a.name, a.avatar, size = 32.dp)
        AppText(
            "Тот же характер в любой модели. Лёгкая бережёт лимиты.",
            Modifier.padding(start = 10.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    // This function only reads the flag; the notice stays until something else resets it.
    if (failed.value)
        Notice("Не сохранилось — проверьте связь и выберите ещё раз")
}
