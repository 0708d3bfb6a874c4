package com.zenmerex.app.ui.games

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zenmerex.app.core.games.GameEngine
import com.zenmerex.app.core.games.GameSettings
import com.zenmerex.app.core.games.Side
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.model.ModelInfo
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.games.tables.TableDraft
import com.zenmerex.app.ui.games.tables.TableStart
import kotlinx.serialization.json.JsonObject

/** Default ask callback that does nothing. */
private fun ignoreAsk(it: NewGameAsk) {}

/** Default start callback that does nothing. */
private fun ignoreStart(it: TableStart) {}

/** Passes the configurator's TableDraft on to [onAsk] as a copy of [ask] carrying that draft. */
private fun forwardDraft(onAsk: (NewGameAsk) -> Unit, ask: NewGameAsk, it: TableDraft) {
    onAsk(ask.copy(draft = it))
}

private fun readSessions(sessions: State<Map<String, SessionInfo>>) =
    sessions.value

private fun readNewGameSettings(settings: State<JsonObject>) =
    settings.value

private fun readNewGameWho(who: MutableState<String?>) =
    who.value

private fun writeNewGameWho(who: MutableState<String?>, value: String?) {
    who.value = value
}

private fun readNewGameColor(color: MutableState<Side>) =
    color.value

private fun writeNewGameColor(color: MutableState<Side>, value: Side) {
    color.value = value
}

private fun readNewGameModels(models: MutableState<Boolean>) =
    models.value

private fun writeNewGameModels(models: MutableState<Boolean>, value: Boolean) {
    models.value = value
}

private fun readGameModelSettings(settings: State<JsonObject>) =
    settings.value

private fun readGameModelMachines(machines: State<Map<String, MachineInfo>>) =
    machines.value

private fun readGameModelDraft(draft: MutableState<GameEngine?>) =
    draft.value

private fun writeGameModelDraft(draft: MutableState<GameEngine?>, value: GameEngine?) {
    draft.value = value
}

private fun readGameModelFailed(failed: MutableState<Boolean>) =
    failed.value

private fun writeGameModelFailed(failed: MutableState<Boolean>, value: Boolean) {
    failed.value = value
}

private fun readGameModelLocked(locked: MutableState<Set<String>>) =
    locked.value

private fun writeGameModelLocked(locked: MutableState<Set<String>>, value: Set<String>) {
    locked.value = value
}

private fun readGameModelSaid(said: MutableState<Boolean>) =
    said.value

private fun writeGameModelSaid(said: MutableState<Boolean>, value: Boolean) {
    said.value = value
}

private fun readGameModelOthers(others: MutableState<Map<String, List<ModelInfo>>>) =
    others.value

private fun writeGameModelOthers(
    others: MutableState<Map<String, List<ModelInfo>>>,
    value: Map<String, List<ModelInfo>>,
) {
    others.value = value
}

/** Apply an edited engine instantly (optimistic), persist in the background, flag failure if saving fails. */
private fun saveGameModel(
    client: HappierClient,
    draft: MutableState<GameEngine?>,
    failed: MutableState<Boolean>,
    key: String,
    chatAgent: AgentKind,
    next: GameEngine,
) {
    // The draft is written before saving starts, so the sheet shows the edit at once, even if the
    // save later fails.
    writeGameModelDraft(draft, next)
    // Clears a failure left by an earlier save, so the flag only reflects this attempt.
    writeGameModelFailed(failed, false)
    // Persisting runs off the caller's thread, so the draft shown can briefly differ from the
    // saved settings until this finishes or fails.
    client.games.inBackground {
        runCatching {
            // Rebuilds from the settings passed in, changing only the engine for this key and chat
            // agent.
            client.updateAccountSettings { s ->
                GameSettings.with(s, GameSettings.of(s).withEngine(key, chatAgent, next))
            }
        }.onFailure { writeGameModelFailed(failed, true) }.getOrThrow()
    }
}
