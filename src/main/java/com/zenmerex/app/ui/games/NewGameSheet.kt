/*
 * Builds the Compose sheets for starting a game and for choosing the model an assistant plays
 * games with. NewGameSheet handles two kinds of ask. For a card table it hands setup to
 * NewTableBody, keeping the edited TableDraft inside the caller's NewGameAsk. Otherwise it shows
 * the board-game picker of opponent, engine and colour, and opens GameModelSheet from it.
 * GameModelSheet asks the assistant's machine which engines it can run and which models an engine
 * offers, then edits a GameEngine draft through a reused SessionParamsSheet. Each engine edit is
 * written to that draft at once and saved into the account settings in the background, raising a
 * failure flag that the sheet shows.
 */
package com.zenmerex.app.ui.games

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.games.GameKind
import com.zenmerex.app.core.games.GamePlayer
import com.zenmerex.app.core.games.GameSettings
import com.zenmerex.app.core.games.Side
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.games.tables.TableStart
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.games.GameEngine
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.modelName
import com.zenmerex.app.core.neural.NeuralCatalog
import com.zenmerex.app.ui.AppText
import androidx.compose.runtime.LaunchedEffect
import com.zenmerex.app.core.accounts.AccountService
import com.zenmerex.app.core.model.ModelInfo
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.neural.NodeNeuralApi
import com.zenmerex.app.ui.assistants.rememberAgentsFound
import com.zenmerex.app.ui.chat.SessionParamsSheet
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.ui.games.tables.TableDraft
import kotlinx.serialization.json.JsonObject
import kotlin.coroutines.cancellation.CancellationException
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.ui.text.font.FontWeight
import com.zenmerex.app.core.games.tables.TableRules
import com.zenmerex.app.ui.assistants.AssistantAvatar
import com.zenmerex.app.ui.NavRow
import com.zenmerex.app.ui.games.tables.NewTableBody
import com.zenmerex.app.ui.games.tables.tableStartOf
import kotlin.random.Random
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import com.zenmerex.app.ui.CardSurface
import com.zenmerex.app.ui.PillButton
import com.zenmerex.app.ui.PictureChoices
import com.zenmerex.app.ui.PictureFrame
import com.zenmerex.app.ui.PictureOption
import androidx.compose.foundation.layout.Row
import com.zenmerex.app.core.accounts.ConnectedAccounts
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.settings.AccountChoiceRow
import com.zenmerex.app.core.model.Delegations
import com.zenmerex.app.ui.assistants.AgentChoiceRows
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.neural.ProviderPickerRow

/**
 * Shows the new-game sheet for ask. A table ask returns right after the table sheet. Otherwise the
 * opponent key, colour and model-sheet flag live here and are handed down as values with setters.
 * The picked assistant is looked up from the key on each composition, so a key that matches no
 * assistant leaves it null and the model sheet stays closed.
 */
@Composable
fun NewGameSheet(
    client: HappierClient,
    ask: NewGameAsk,
    onDismiss: () -> Unit,
    onAsk: ((NewGameAsk) -> Unit)? = {},
    onSideSet: (() -> Unit)? = {},
    onLook: (() -> Unit)? = {},
    onTable: ((TableStart) -> Unit)? = {},
    onFriend: ((GameKind) -> Unit)? = null,
    onStart: (GameKind, GamePlayer, Side) -> Unit,
) {
    // A table game gets its own setup sheet.
    if (ask.table != null) {
        // Passed on as the non-null table kind that askSheetContent requires.
        val tableKind = ask.table
        AdaptiveSheet(onDismiss = onDismiss, fullHeight = false) {
            askSheetContent(client, ask, tableKind, onAsk, onSideSet, onLook, onTable, this)
        }
        // Nothing of the board-game sheet is composed for a table ask.
        return
    }
    val sessionMap by client.sessions.collectAsState()
    val settingsJson by client.accountSettings.collectAsState()
    // The list is rebuilt only when the sessions or the account settings change.
    val assistants = remember(sessionMap, settingsJson) {
        Assistants.list(sessionMap.values, settingsJson)
    }
    val kind = ask.kind
    // Initial opponent key: the ask's assistant, else the first assistant's avatar key, else the
    // friend seat when a friend callback exists, else null. Only the first assistant is tried, so
    // a first one without an avatar key falls through to the friend seat. remember has no keys, so
    // later list changes don't reset a choice already made.
    var who by remember {
        mutableStateOf(
            ask.assistant
                ?: assistants.firstOrNull()?.let { Assistants.avatarKey(it.session) }
                ?: if (onFriend != null) FRIEND else null
        )
    }
    // A null colour means a random side; White is the default when the ask names none.
    var color by remember { mutableStateOf<Side?>(ask.side ?: Side.White) }
    var models by remember { mutableStateOf(false) }
    val assistant = assistants.firstOrNull { Assistants.avatarKey(it.session) == who }
    // Read afresh from the current settings on every composition.
    val prefs = GameSettings.of(settingsJson)

    AdaptiveSheet(onDismiss = onDismiss, fullHeight = false) {
        chosenSheetContent(assistants, onFriend, assistant, kind, prefs, client, onStart, who, { value -> who = value }, models, { value -> models = value }, color, { value -> color = value }, this)
    }

    // who is a delegated var and can't be smart-cast, so the !! leans on the check just before it.
    // The dismiss lambda is remembered so the model sheet gets the same callback across
    // recompositions.
    if (models && assistant != null && who != null) {
        GameModelSheet(client, assistant, who!!, remember { { models = false } })
    }
}

private const val ENGINES_RPC = "zenmerex.games.engines"

/** The sentinel "assistant" key meaning a human opponent instead of an agent. */
private const val FRIEND = "@friend"

@Composable private fun Heading(title: String) {
    AppText(title, Modifier.padding(start = 16.dp, top = 12.dp, bottom = 6.dp), MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
}

@Composable private fun ColorDisc(white: Boolean, size: Dp = 60.dp) {
    Box(Modifier.size(size).clip(CircleShape).background(if (white) Color(0xFFEEEAF6) else Color(0xFFA99BD3)), contentAlignment = Alignment.Center) {
        GamePiece('K', white, size * 0.72f, Modifier.offset(y = (-2).dp))
    }
}

/**
 * Saves [model] under [key] in the game models of the account settings. With [onlyIfNone],
 * an existing entry for [key] is kept as it is.
 *
 * Runs in the background ([HappierClient.games]); [onFailed] is called when the update fails,
 * and the failure is then rethrown.
 */
fun saveGameModel(
    client: HappierClient,
    key: String,
    model: String,
    onlyIfNone: Boolean = false,
    onFailed: () -> Unit = {},
) {
    // The transform is handed the current settings s, so the models map is read from the latest
    // settings rather than from a copy the caller holds.
    client.games.inBackground {
        runCatching {
            client.updateAccountSettings { s ->
                val g = GameSettings.of(s)
                // Example: with models {"k": "a"}, key "k" and model "b", onlyIfNone returns the
                // settings unchanged, while without it the entry becomes "b". A key that is absent
                // is added either way.
                if (onlyIfNone && key in g.models) s else GameSettings.with(s, g.copy(models = g.models + (key to model)))
            }
        }.onFailure { onFailed() }.getOrThrow()
    }
}

/** Label of a resolved [GameEngine]. Model names come from the agent's own models. */
fun engineLabel(a: Assistants.Assistant, e: GameEngine): String {
    // The chat's agent, counted as claude when the session has none; an engine of that same agent
    // gets a label without an agent name.
    val agent = a.session.agent?.id ?: AgentKind.claude.id
    // A provider engine is labelled with the catalog's provider name, or the generic service name
    // when the catalog lacks the key, and its model id is shown as it is.
    e.provider?.let { ref ->
        val provider = NeuralCatalog.provider(ref.key)?.name ?: "Сервис моделей"
        return "$provider · ${e.model ?: "по умолчанию"}"
    }
    // Model ids are turned into names through the chat session's models even when the engine's
    // agent differs. Example: for chat agent claude and an engine of another agent with no model,
    // the label is "<agent title> · по умолчанию". The raw agent id stands in when AgentKind
    // doesn't know it.
    val m = e.model?.let { modelName(a.session.models, it) }
    return if (e.agent == agent) m ?: "По умолчанию" else "${AgentKind.of(e.agent)?.title ?: e.agent} · ${m ?: "по умолчанию"}"
}

// ── Модель для игры ─────────────────────────────────────────────────────────
// Выбор модели для движка игры [key] в листе параметров сессии: правит черновик [GameEngine].
@Composable
fun GameModelSheet(
    client: HappierClient,
    a: Assistants.Assistant,
    key: String,
    onDismiss: () -> Unit,
) {
    val settings by client.accountSettings.collectAsState()
    val machines by client.machines.collectAsState()
    val prefs = GameSettings.of(settings)
    val mid = a.session.machineId
    // Offline when the machine id is null or missing from the machines map; both machine effects
    // below then do nothing.
    val online = machines[mid]?.active ?: false

    // Holds the engine edited in this sheet, so an edit shows before the account settings come
    // back; it is reset when the key changes.
    var draft by remember(key) { mutableStateOf<GameEngine?>(null) }
    val chatAgent = a.session.agent
    // Precedence: the draft, then the saved engine for key, then an engine of the chat's agent
    // (claude when none) carrying the model saved for key in the models map.
    val engine = draft ?: prefs.engines[key]
        ?: GameEngine(chatAgent?.id ?: AgentKind.claude.id, prefs.models[key])

    // Set by a failed background save and shown in the footer; each new model or effort choice
    // clears it.
    var connectFailed by remember { mutableStateOf(false) }

    // Движки, которые есть на машине (zenmerex.games.engines); без ответа — только агент чата.
    var allowed by remember(mid) { mutableStateOf<Set<String>?>(null) }
    // Машина ответила списком движков.
    var gldAnswered by remember(mid) { mutableStateOf(false) }
    // Reruns when the machine changes or comes online. A reply without a readable "agents" string
    // array counts as no answer. In that case gldAnswered stays false and only the chat's agent is
    // allowed, which the agent picker captions as needing a newer app on the computer.
    LaunchedEffect(mid, online) {
        if (mid == null || !online) return@LaunchedEffect
        val res = runCatching { client.machineRpc(mid, "zenmerex.games.engines", jsonOf(), 10000) }.getOrNull()
        val engines = res?.let { r -> r.obj?.get("agents").arr?.mapNotNull { it.str }?.toSet() }
        gldAnswered = engines != null
        allowed = engines ?: setOf(chatAgent?.id ?: AgentKind.claude.id)
    }
    // Agent programs detected on the machine, passed to the agent picker as found.
    val agentKinds = rememberAgentsFound(client, mid)

    // Модели чата берём из сессии; для прочих движков/провайдеров — загружаем по ключу `агент|провайдер`.
    var others by remember(key) { mutableStateOf<Map<String, List<ModelInfo>>>(emptyMap()) }
    // Cache key of the engine's model list: "claude|p1" for claude with provider key p1, or just
    // "claude" without a provider.
    val pkey = engine.provider?.let { "${engine.agent}|${it.key}" } ?: engine.agent
    LaunchedEffect(pkey, online) {
        // The chat's own agent without a provider takes its models from the session, so nothing is
        // fetched.
        if (engine.provider == null && engine.agent == chatAgent?.id) return@LaunchedEffect
        if (mid == null || !online) return@LaunchedEffect
        // Each key is fetched once per sheet key. A failed probe is stored as an empty list and is
        // not retried until the sheet key changes.
        if (pkey in others) return@LaunchedEffect
        // Список провайдера — через [NodeNeuralApi.models]; если его нет — probe на машине.
        others = others + (pkey to (engine.provider?.let { NodeNeuralApi.models(client, mid, it.key) }
            ?: runCatching {
                // A cancelled effect rethrows instead of storing an empty list, so cancellation
                // never caches the key as empty.
                client.probeModels(mid, AgentKind.of(engine.agent) ?: AgentKind.claude, a.session.path)
            }.getOrElse { if (it is CancellationException) throw it else emptyList() }))
    }

    // Same test as the effect above: the session's models for the chat agent, and for anything
    // else the fetched list, which stays empty until it arrives.
    val engineModels = if (engine.provider == null && engine.agent == chatAgent?.id) {
        a.session.models
    } else {
        others[pkey] ?: emptyList()
    }
    // Null for an agent id that AgentKind doesn't know.
    val kind = AgentKind.of(engine.agent)

    // Слот подписки — только для движка без провайдера, у агента которого есть подписка.
    val subscriptionContent: (@Composable () -> Unit)? =
        if (engine.provider == null && AccountService.subscriptionOf(engine.agent) != null) {
            {
                // Account changes go through the draft and the shared failure flag, like every
                // other edit in this sheet.
                GameSubscriptionSection(
                    client, engine, mid, key, chatAgent,
                    onEngine = { draft = it },
                    onFailed = { connectFailed = it },
                )
            }
        } else {
            null
        }

    // SessionParamsSheet is reused with only model and effort live. The agent, speed, fast and
    // sharing callbacks do nothing and its agent row is hidden; the agent and provider pickers
    // come in through extraContent instead.
    SessionParamsSheet(
        agent = kind,
        models = engineModels,
        model = engine.model,
        fast = null,
        effort = engine.effort,
        speed = "",
        agentKinds = emptyList(),
        machines = null,
        creating = false,
        connecting = false,
        showAgent = false,
        onAgent = { },
        onModel = { model ->
            saveModel(client, StateOf({ engine }, { draft = it }), StateOf({ connectFailed }, { connectFailed = it }), key, chatAgent ?: AgentKind.claude, engine, model)
            connectFailed = false
        },
        onEffort = {
            gameModelSave(client, StateOf({ engine }, { draft = it }), StateOf({ connectFailed }, { connectFailed = it }), key, chatAgent ?: AgentKind.claude, engine.copy(effort = it))
            connectFailed = false
        },
        onSpeed = { },
        onFast = { },
        onShared = { },
        onDismiss = onDismiss,
        title = "Модель для игр",
        subscriptionContent = subscriptionContent,
        footerContent = { GameModelFooter(a, connectFailed) },
        extraContent = {
            GameEngineExtras(
                a, client, mid, engine, key, chatAgent, agentKinds, allowed, online, gldAnswered,
                onEngine = { draft = it },
                onFailed = { connectFailed = it },
            )
        },
        sessionNote = if (engine.provider == null) "Лёгкая — бережёт лимиты" else "Модель, которую сервис ставит первой",
        alternateContent = true,
    )
}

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
    // The draft is written first so the sheet shows next at once, and a stale failure notice is
    // cleared with it.
    writeGameModelDraft(draft, next)
    writeGameModelFailed(failed, false)
    // On failure the draft keeps next; only failed is set, and the error is rethrown.
    client.games.inBackground {
        runCatching {
            // withEngine is applied to the settings the update hands in, not to the prefs the
            // sheet read earlier.
            client.updateAccountSettings { s ->
                GameSettings.with(s, GameSettings.of(s).withEngine(key, chatAgent, next))
            }
        }.onFailure { writeGameModelFailed(failed, true) }.getOrThrow()
    }
}

@Composable
private fun ColumnScope.newTableColumn(client: HappierClient, ask: NewGameAsk, kind: TableRules.Kind, onAsk: (NewGameAsk) -> Unit, onSideSet: () -> Unit, onLook: () -> Unit, onTable: (TableDraft) -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        AppText("Новая партия", modifier = Modifier.padding(start = 4.dp), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
        // The draft lives in the ask. Without one, a fresh TableDraft of the kind is shown. Each
        // edit comes back through onAsk as a copy of the ask, so the caller owns this state across
        // recompositions.
        val draft = ask.draft ?: TableDraft(kind)
        NewTableBody(client, draft, { onAsk(ask.copy(draft = it)) }, onSideSet, onLook, onTable)
    }
}

@Composable
private fun BoxScope.pictureAvatar(assistant: Assistants.Assistant) {
    AssistantAvatar(assistant.name, assistant.avatar, 76.dp)
}

private fun pickWho(who: MutableState<String?>, it: String?) {
    if (it != null) (who).value = it
}

@Composable
private fun modelNavRow(chosen: Assistants.Assistant, prefs: GameSettings, who: MutableState<String?>, models: MutableState<Boolean>) {
    // who.value!! relies on callers showing this row only for a non-null key. The label is for the
    // engine that prefs.engineOf resolves from that key and the chat's agent. A tap sets models,
    // which makes NewGameSheet open GameModelSheet.
    NavRow("Модель для игр", "бережёт лимиты", Icons.Outlined.Bolt, engineLabel(chosen, prefs.engineOf(who.value!!, chosen.session.agent))) {
        (models).value = true
    }
}

private fun pickColor(color: MutableState<Side?>, it: Side) {
    (color).value = it
}

private fun startGame(chosen: Assistants.Assistant?, prefs: GameSettings, client: HappierClient, onStart: (GameKind, GamePlayer, Side?) -> Unit, kind: GameKind, who: MutableState<String?>, color: MutableState<Side?>) {
    // Nothing starts without a resolved assistant or a key.
    val a = chosen ?: return
    val key = who.value ?: return
    // No side picked: choose one at random
    val side = color.value ?: (if (Random.nextBoolean()) Side.White else Side.Black)
    // Neither model nor engine saved for this assistant yet: save its light model
    if (prefs.models[key] == null && prefs.engines[key] == null) GameSettings.lightModel(a.session.agent, a.session.models)?.let { saveGameModel(client, key, it, true) }
    // onStart runs at once without waiting for the model save; because of onlyIfNone, a model
    // saved in the meantime is kept.
    onStart(kind, GamePlayer.assistant(key, a.name, a.session.agent?.id), side)
}

/** Scrollable body of the new-game sheet: opponent picker, model card, colour picker and start buttons. */
@Composable
private fun ColumnScope.newGameSheetContent(
    assistants: List<Assistants.Assistant>,
    onFriend: ((GameKind) -> Unit)?,
    chosen: Assistants.Assistant?,
    kind: GameKind,
    prefs: GameSettings,
    client: HappierClient,
    onStart: (GameKind, GamePlayer, Side?) -> Unit,
    who: MutableState<String?>,
    models: MutableState<Boolean>,
    color: MutableState<Side?>,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(bottom = 16.dp)
    ) {
        AppText(
            "Новая партия",
            Modifier.padding(start = 4.dp, bottom = 4.dp),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleLarge,
        )
        Heading("Соперник")
        // Only assistants with an avatar are offered; the friend seat is always appended.
        val options = assistants.mapNotNull { a ->
            Assistants.avatarKey(a.session)?.let { key ->
                PictureOption(key, a.name) { AssistantAvatar(a) }
            }
        } + PictureOption("@friend", "Друг", onFriend == null) {
            Icon(Icons.Outlined.Person, contentDescription = null, modifier = Modifier.align(Alignment.Center))
        }
        // The friend option's "@friend" key equals FRIEND, so a friend seat chosen as the initial
        // opponent shows as selected.
        PictureChoices(
            options,
            who.value.orEmpty(),
            frame = PictureFrame.Circle,
            note = if (assistants.isEmpty())
                "Ассистента пока нет — сыграйте с другом. Ассистент тоже будет играть с вами, когда вы его заведёте."
            else null,
        ) { who.value = it }
        val friend = who.value == "@friend"
        // The model card needs both the resolved assistant and its key, since modelNavRow reads
        // who.value!!.
        if (chosen != null && who.value != null && !friend) {
            CardSurface(Modifier.fillMaxWidth().padding(top = 8.dp)) {
                modelNavRow(chosen, prefs, who, models)
            }
        }
        if (friend) {
            AppText(
                "Откроется стол на двоих — позовите друга из «Людей». Белые и чёрные — по жребию.",
                Modifier.padding(start = 8.dp, top = 12.dp, end = 8.dp),
                MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Does nothing when no friend callback was given.
            PillButton(
                "Открыть стол",
                { onFriend?.invoke(kind) },
                Modifier.fillMaxWidth().padding(top = 16.dp),
            )
            // A friend game has no colour choice and no assistant start.
            return@Column
        }
        Heading("Ваш цвет")
        // The null option stands for a random side, which is resolved only when the game starts.
        PictureChoices(
            listOf<PictureOption<Side?>>(
                PictureOption(Side.White, "Белые") {
                    Box(Modifier.fillMaxSize().background(Color.White))
                },
                PictureOption(null, "Случайно") {
                    AppText("?", Modifier.align(Alignment.Center))
                },
                PictureOption(Side.Black, "Чёрные") {
                    Box(Modifier.fillMaxSize().background(Color.Black))
                },
            ),
            color.value,
            frame = PictureFrame.Circle,
        ) { color.value = it }
        // Disabled until the key resolves to an assistant, so this button never reaches
        // startGame's early return on a null assistant.
        PillButton(
            "Начать партию",
            { startGame(chosen, prefs, client, onStart, kind, who, color) },
            Modifier.fillMaxWidth().padding(top = 16.dp),
            enabled = chosen != null,
        )
    }
}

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
    val modelAgent = e.agent
    // No stored account counts as the native choice.
    val account = e.account ?: ConnectedAccounts.Choice.Native
    // The native choice saves connectedServices as null; any other choice saves the bindings
    // ConnectedAccounts builds for the engine's agent and that choice. The handler is rebuilt when
    // draft, client, key, chatAgent or e changes.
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
                        connectedServices = if (choice == ConnectedAccounts.Choice.Native) null
                            else ConnectedAccounts.bindings(e.agent, choice),
                    ),
                )
            }
        },
    )
}

/**
 * Copies e with model m and saves it like every other engine edit.
 */
private fun saveModel(
    client: HappierClient, draft: MutableState<GameEngine>, failed: MutableState<Boolean>,
    key: String, chatAgent: AgentKind, e: GameEngine, m: String?,
) = gameModelSave(client, draft, failed, key, chatAgent, e.copy(model = m))

/** Keeps the note on the model with the engine (under `modelNote`); a blank one removes it. */
private fun saveNote(
    client: HappierClient, draft: MutableState<GameEngine>, failed: MutableState<Boolean>,
    key: String, chatAgent: AgentKind, e: GameEngine, n: String?,
) = gameModelSave(client, draft, failed, key, chatAgent,
    e.copy(extra = n?.ifBlank { null }?.let { e.extra + ("modelNote" to kotlinx.serialization.json.JsonPrimitive(it)) } ?: (e.extra - "modelNote")))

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
    if (failed.value)
        Notice("Не сохранилось — проверьте связь и выберите ещё раз")
}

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
            // Picking another agent saves a new GameEngine with only that agent set, so its other
            // fields take GameEngine's defaults. Picking the current agent saves nothing.
            AgentChoiceRows(
                client, machineId, found, agent,
                offerLocalModel = true,
                // Причина, по которой агент недоступен для игр, или null, если доступен.
                cap = { t ->
                    when {
                        // Applies while the machine's engine list is unknown and the machine is
                        // online: every agent but the chat's own (claude when none) is captioned
                        // as being checked. Offline with no list, no agent gets a caption.
                        locked.value == null && online && t.id != (chatAgent?.id ?: AgentKind.claude.id) ->
                            "Проверяю компьютер…"
                        // With a list, an agent outside it is captioned by whether the machine
                        // answered. An answer means the agent has no game support yet; no answer
                        // means the list is only the chat-agent fallback.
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
                // A provider change keeps the agent but builds a fresh engine, so the model and
                // other fields reset; choosing the current provider key saves nothing.
                gameModelSheetSave(client, draft, failed, key, chatAgent, GameEngine(agent = e.agent, provider = p))
            }
        }
    }
}

/** A state read and written through [get] and [set], for a state held elsewhere as a delegate. */
private class StateOf<T>(private val get: () -> T, private val set: (T) -> Unit) : MutableState<T> {
    /**
     * Each read calls get, so a getter over a captured value returns that composition's value
     * until the caller recomposes and builds a new StateOf. Writes go only to set. Example:
     * StateOf({ who }, setWho) in chosenSheetContent.
     */
    override var value: T
        get() = get()
        set(v) = set(v)
    override fun component1(): T = value
    /**
     * Destructuring yields the setter itself, not a wrapper over value.
     */
    override fun component2(): (T) -> Unit = set
}

/** The new-game sheet of a card table: the table's setup, started through [onTable]. */
@Composable
private fun askSheetContent(
    client: HappierClient,
    ask: NewGameAsk,
    kind: TableRules.Kind,
    onAsk: ((NewGameAsk) -> Unit)?,
    onSideSet: (() -> Unit)?,
    onLook: (() -> Unit)?,
    onTable: ((TableStart) -> Unit)?,
    scope: ColumnScope,
) = with(scope) {
    // Missing callbacks become no-ops, and a draft that tableStartOf turns into null starts
    // nothing.
    newTableColumn(client, ask, kind, onAsk ?: ::ignoreAsk, onSideSet ?: {}, onLook ?: {}) { draft ->
        tableStartOf(client, draft)?.let(onTable ?: ::ignoreStart)
    }
}

/** The new-game sheet of a board game: the opponent, the model, the colour and the start. */
@Composable
private fun chosenSheetContent(
    assistants: List<Assistants.Assistant>,
    onFriend: ((GameKind) -> Unit)?,
    chosen: Assistants.Assistant?,
    kind: GameKind,
    prefs: GameSettings,
    client: HappierClient,
    onStart: (GameKind, GamePlayer, Side) -> Unit,
    who: String?,
    setWho: (String?) -> Unit,
    models: Boolean,
    setModels: (Boolean) -> Unit,
    color: Side?,
    setColor: (Side?) -> Unit,
    scope: ColumnScope,
) = with(scope) {
    // A null side from the picker is passed on as White; startGame already swaps null for a random
    // side before calling this.
    newGameSheetContent(
        assistants, onFriend, chosen, kind, prefs, client,
        { k, p, side -> onStart(k, p, side ?: Side.White) },
        StateOf({ who }, setWho), StateOf({ models }, setModels), StateOf({ color }, setColor),
    )
}

/** Applies an edited engine at once and saves it in the background; [failed] tells a failed save. */
private fun gameModelSave(
    client: HappierClient, draft: MutableState<GameEngine>, failed: MutableState<Boolean>,
    key: String, chatAgent: AgentKind, next: GameEngine,
) = saveGameModel(client, StateOf<GameEngine?>({ draft.value }, { it?.let { e -> draft.value = e } }), failed, key, chatAgent, next)

/** [gameModelSave] for a chat without an agent of its own, which counts as claude. */
private fun gameModelSheetSave(
    client: HappierClient, draft: MutableState<GameEngine>, failed: MutableState<Boolean>,
    key: String, chatAgent: AgentKind?, next: GameEngine,
) = gameModelSave(client, draft, failed, key, chatAgent ?: AgentKind.claude, next)

/** The model sheet's subscription slot: which connected account the game's engine runs on. */
@Composable
private fun GameSubscriptionSection(
    client: HappierClient, engine: GameEngine, mid: String?, key: String, chatAgent: AgentKind?,
    onEngine: (GameEngine) -> Unit, onFailed: (Boolean) -> Unit,
) = GameModelAccountRow(
    client, engine, mid, StateOf({ engine }, onEngine), StateOf({ false }, onFailed), key, chatAgent ?: AgentKind.claude,
)

/** The model sheet's footer: who plays, and a failed save. */
@Composable
private fun GameModelFooter(a: Assistants.Assistant, failed: Boolean) = Column(Modifier.padding(top = 8.dp)) {
    AppText(
        "Играет отдельная копия ${Delegations.genitive(a.name)} — тот же характер в любой модели. Лёгкая бережёт лимиты.",
        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium,
    )
    // Shown while the last background save of an edit has failed.
    if (failed) Notice("Не сохранилось — проверьте связь и выберите ещё раз")
}

/** The model sheet's extra rows: the agent and the model provider that play the games. */
@Composable
private fun GameEngineExtras(
    a: Assistants.Assistant, client: HappierClient, mid: String?, engine: GameEngine, key: String,
    chatAgent: AgentKind?, found: Map<String, CliReach>, allowed: Set<String>?, online: Boolean, answered: Boolean,
    onEngine: (GameEngine) -> Unit, onFailed: (Boolean) -> Unit,
) {
    // The agent and provider pickers need a machine, so without one no rows are shown.
    if (mid == null) return
    // allowed and answered go in as read-only states whose writes are dropped; the failure state
    // always reads false and only forwards writes to onFailed.
    GameLooks.GameModelSheetContent(
        a, client, mid, engine, StateOf({ engine }, onEngine), key, chatAgent, found,
        StateOf({ allowed }, {}), online, StateOf({ answered }, {}), StateOf({ false }, onFailed),
    )
}

/** What detection found of an agent program on the assistant's computer. */
private typealias CliReach = com.zenmerex.app.core.sync.AgentTools.Found
