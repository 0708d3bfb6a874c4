package com.zenmerex.app.ui.games

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.games.GameEngine
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.Delegations
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.assistants.AgentChoiceRows
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.neural.ProviderPickerRow

/**
 * Разметка листа выбора модели для игр.
 */
private object GameLooks {
    /**
     * ## НЕЙРОСЕТЬ
     *
     * Те же пикеры, что у ассистента: выбор агента и провайдера.
     */
    @Composable
    fun GameModelSheetContent(
        a: Assistants.Assistant,
        client: HappierClient,
        machineId: String,
        e: GameEngine,
        draft: MutableState<GameEngine>,
        key: String,
        chatAgent: AgentKind?,
        found: Map<String, CliReach>,
        locked: MutableState<Set<String>?>,
        online: Boolean,
        said: MutableState<Boolean>,
        failed: MutableState<Boolean>,
    ) {
        val agent = e.agent
        val provider = e.provider
        Group(
            "Нейросеть",
            "Играет отдельная копия ${Delegations.genitive(a.name)} — тот же характер, только ходы и реплики.",
        ) {
            // Picking a different agent saves a fresh GameEngine with only that agent, so the
            // chosen provider is dropped.
            AgentChoiceRows(
                client, machineId, found, agent,
                offerLocalModel = true,
                // Причина, по которой агент недоступен для игр, или null, если доступен.
                cap = { t ->
                    when {
                        // While the allowed set is still unknown and the device is online, every
                        // agent except the chat agent (claude when there is none) waits on the
                        // check. Offline, nothing is blocked yet.
                        locked.value == null && online && t.id != (chatAgent?.id ?: AgentKind.claude.id) ->
                            "Проверяю компьютер…"
                        // Once the set is known, any agent outside it is blocked. The message
                        // depends on `said`.
                        locked.value != null && t.id !in locked.value!! ->
                            if (said.value) "Для игр пока нет" else
                                "Для игр нужен ZenmeRex новее на компьютере ассистента"

                        else -> null
                    }
                },
                { id ->
                    if (id != e.agent) gameModelSheetSave(client, draft, failed, key, chatAgent, GameEngine(agent = id))
                },
            )
        }
        ProviderPickerRow(
            client, machineId, agent, { it.games }, provider,
        ) { p ->
            if (p?.key != e.provider?.key) {
                // Only a changed provider key is saved, and the current agent is kept.
                gameModelSheetSave(client, draft, failed, key, chatAgent, GameEngine(agent = e.agent, provider = p))
            }
        }
    }
}
