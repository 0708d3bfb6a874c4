package com.zenmerex.app.ui.games

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.accounts.AccountService
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.games.GameEngine
import com.zenmerex.app.core.games.GameSettings
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.ModelInfo
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.neural.NodeNeuralApi
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.assistants.rememberAgentsFound
import com.zenmerex.app.ui.chat.SessionParamsSheet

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
    // An unknown machine id or a null mid counts as offline, which skips both loads.
    val online = machines[mid]?.active ?: false

    // Keyed on key, so switching games drops the unsaved draft.
    var draft by remember(key) { mutableStateOf<GameEngine?>(null) }
    val chatAgent = a.session.agent
    // The engine resolves in order: the unsaved draft, then the engine saved for this key, then a
    // default built from the chat agent (or claude) with the model saved for this key.
    val engine = draft ?: prefs.engines[key]
        ?: GameEngine(chatAgent?.id ?: AgentKind.claude.id, prefs.models[key])

    var connectFailed by remember { mutableStateOf(false) }

    // Движки, которые есть на машине (zenmerex.games.engines); без ответа — только агент чата.
    var allowed by remember(mid) { mutableStateOf<Set<String>?>(null) }
    // Машина ответила списком движков.
    var gldAnswered by remember(mid) { mutableStateOf(false) }
    LaunchedEffect(mid, online) {
        if (mid == null || !online) return@LaunchedEffect
        // The timeout is 10000 ms. A failed call or a reply without an "agents" array yields null.
        val res = runCatching { client.machineRpc(mid, "zenmerex.games.engines", jsonOf(), 10000) }.getOrNull()
        val engines = res?.let { r -> r.obj?.get("agents").arr?.mapNotNull { it.str }?.toSet() }
        gldAnswered = engines != null
        // With no usable answer, only the chat agent is offered and gldAnswered stays false.
        allowed = engines ?: setOf(chatAgent?.id ?: AgentKind.claude.id)
    }
    val agentKinds = rememberAgentsFound(client, mid)

    // Модели чата берём из сессии; для прочих движков/провайдеров — загружаем по ключу `агент|провайдер`.
    var others by remember(key) { mutableStateOf<Map<String, List<ModelInfo>>>(emptyMap()) }
    // The cache key for loaded models: agent "a" with provider key "p" gives "a|p"; without a
    // provider it is just "a".
    val pkey = engine.provider?.let { "${engine.agent}|${it.key}" } ?: engine.agent
    LaunchedEffect(pkey, online) {
        // The chat agent without a provider uses the session's own models, so nothing is loaded.
        // This matches the choice of engineModels below.
        if (engine.provider == null && engine.agent == chatAgent?.id) return@LaunchedEffect
        if (mid == null || !online) return@LaunchedEffect
        // Results are cached per pkey, empty lists included, so a failed probe is not retried
        // until key changes and the cache resets.
        if (pkey in others) return@LaunchedEffect
        // Список провайдера — через [NodeNeuralApi.models]; если его нет — probe на машине.
        others = others + (pkey to (engine.provider?.let { NodeNeuralApi.models(client, mid, it.key) }
            ?: runCatching {
                client.probeModels(mid, engine.agent, a.session.path)
            }.getOrElse { emptyList() }))
    }

    val engineModels = if (engine.provider == null && engine.agent == chatAgent?.id) {
        a.session.models
    } else {
        others[pkey] ?: emptyList()
    }
    val kind = AgentKind.of(engine.agent)

    // Слот подписки — только для движка без провайдера, у агента которого есть подписка.
    val subscriptionContent: (@Composable () -> Unit)? =
        if (engine.provider == null && AccountService.subscriptionOf(engine.agent) != null) {
            {
                GameSubscriptionSection(
                    client, engine, mid, key, chatAgent,
                    onEngine = { draft = it },
                    onFailed = { connectFailed = it },
                )
            }
        } else {
            null
        }

    // Any model or effort change also clears connectFailed.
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
        onModel = { migel ->
            draft = engine.copy(model = migel)
            connectFailed = false
        },
        onEffort = {
            draft = engine.copy(effort = it)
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
