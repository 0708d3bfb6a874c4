package com.zenmerex.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.update.NodeUpdateState
import com.zenmerex.app.core.update.NodeUpdateView
import com.zenmerex.app.platform.PlatformInfo
import com.zenmerex.app.ui.ActionRow
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.ItemRow
import com.zenmerex.app.ui.LimitBar
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.update.BackVersionSheet
import com.zenmerex.app.ui.update.BusyUpdateSheet
import com.zenmerex.app.ui.update.nodeUpdateLabel
import com.zenmerex.app.ui.update.waitingSubtitle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val NODE_THERE_MS = 180_000L // состояние узла свежее этого — узел считается на связи
private const val TAKEN_MS = 120_000L // столько кнопка прячется после принятой команды

/**
 * Карточка обновления ZenmeRex на удалённом компьютере [m].
 * [nodeVersion] — установленная версия, [offered] — предлагаемая версия,
 * [fallbackNotes] — заметки, показываемые, пока состояния узла нет.
 */
@Composable
fun RemoteNodeUpdate(
    client: HappierClient,
    m: MachineInfo,
    nodeVersion: String?,
    offered: String?,
    fallbackNotes: String?,
) {
    val id = m.id
    // Keyed by machine id, so every flag and the cached state start over when the card is shown
    // for another computer.
    val state = remember(id) { mutableStateOf<NodeUpdateState?>(null) }
    val loaded = remember(id) { mutableStateOf(false) }
    val confirm = remember(id) { mutableStateOf(false) }
    val confirmBack = remember(id) { mutableStateOf(false) }
    val asking = remember(id) { mutableStateOf(false) }
    val answer = remember(id) { mutableStateOf<String?>(null) }
    val takenAt = remember(id) { mutableStateOf<Long?>(null) }
    // Сессии — чтобы знать, какие агенты на этом компьютере сейчас работают.
    val sessions by client.sessions.collectAsState()
    val scope = rememberCoroutineScope()

    // Опрос состояния узла: чаще, пока идёт обновление.
    LaunchedEffect(id, m.active) {
        while (true) {
            // При ошибке остаётся прежнее состояние.
            state.value = runCatching { client.nodeUpdateState(id) }.getOrElse { state.value } ?: state.value
            // Set even when the fetch failed, so the fallback notice can appear after the first
            // attempt whether or not it returned a state.
            loaded.value = true
            val s = state.value
            // Recomputed on every pass, so the interval drops to 3 s as soon as a polled state
            // reports an active update, without restarting the effect.
            val wait = when {
                s?.active == true -> 3_000L // идёт обновление
                m.active -> 10_000L
                else -> 20_000L
            }
            delay(wait)
        }
    }

    val s = state.value
    if (s == null) {
        // Состояния узла ещё нет: обещание самообновления или просто версия.
        if (loaded.value && offered != null) {
            // Notes go after a blank line below the main text; without notes nothing is appended.
            val tail = if (fallbackNotes != null) "\n\n$fallbackNotes" else ""
            Notice(
                text = "Обновится само: ZenmeRex проверяет обновления раз в полчаса и переключается, когда агенты освободятся (не позже чем через 6 часов). Кнопка «Обновить» для этого компьютера появится, когда её ZenmeRex обновится$tail",
                title = "ZenmeRex ${nodeVersion ?: ""} → $offered".replace("  ", " "),
                icon = Icons.Outlined.SystemUpdate,
            )
        } else {
            NodeVersionRow(nodeVersion, null)
        }
        // Returning here means the effects and sheets below are set up only once a node state
        // exists.
        return
    }

    // Названия чатов по id сессии.
    val names: (String) -> String? = { id ->
        sessions[id]?.let {
            Assistants.chatTitle(client.accountSettings.value, it)
        }
    }
    val model = NodeUpdateView.of(s, s.version ?: nodeVersion, offered, names = names)

    // Как только обновление пошло, отметка нажатия больше не нужна.
    LaunchedEffect(s.active) { if (s.active) takenAt.value = null }

    // Недавно принятая команда прячет кнопку на TAKEN_MS.
    val taken = takenAt.value?.let { System.currentTimeMillis() - it < TAKEN_MS } ?: false

    // Узел на связи: компьютер активен или его состояние свежее NODE_THERE_MS.
    val nodeThere = m.active || System.currentTimeMillis() - s.at < NODE_THERE_MS

    // The button shows on an active computer, or on a reachable one only for a rollback, and never
    // within TAKEN_MS of an accepted command.
    NodeUpdateCard(
        installed = s.version ?: nodeVersion,
        model = model,
        button = (m.active || nodeThere && model.goingBack) && !taken,
        asking = asking.value,
        onPress = {
            // Работающие агенты или явное подтверждение — сначала спросить.
            val working = sessions.values.any { it.machineId == m.id && it.isWorking }
            if (model.action == NodeUpdateView.Action.ConfirmNow || working)
                confirm.value = true
            else ask(scope, asking, answer, client, m, model, takenAt, model.action == NodeUpdateView.Action.SwitchNow)
        },
    )

    // Ответ компьютера на последнюю команду.
    answer.value?.let { Notice(it, !it.startsWith("Компьютер принял")) }

    // Откат к прежней версии, пока узел на связи и команда не отправляется.
    val back = if (nodeThere && !taken && !asking.value) model.back else null
    if (back != null) {
        Group {
            ActionRow(
                title = "Вернуть прежнюю версию",
                subtitle = "$back — работала до последнего обновления",
                icon = Icons.Outlined.SystemUpdate,
                onClick = { confirmBack.value = true },
            )
        }
        if (confirmBack.value) {
            BackVersionSheet(
                target = back,
                host = m.host,
                onRun = {
                    confirmBack.value = false
                    ask(scope, asking, answer, client, m, model, takenAt, false, back = true)
                },
                onCancel = { confirmBack.value = false },
            )
        }
    }

    if (confirm.value) {
        val verb = if (model.goingBack) "Вернуть прежнюю версию" else "Обновить"
        val title = "$verb ZenmeRex на компьютере «${m.host}» сейчас?"
        // Prefers the sessions the node reports as answering, else this machine's working sessions
        // seen by the client.
        val names = model.answering.ifEmpty {
            sessions.values
                .filter { it.machineId == m.id && it.isWorking }
                .map { Assistants.chatTitle(client.accountSettings.value, it) }
        }
        // Under ConfirmNow, postponing only closes the sheet; otherwise it sends a non-forced
        // command.
        BusyUpdateSheet(
            title = title,
            onPostpone = {
                confirm.value = false
                if (model.action != NodeUpdateView.Action.ConfirmNow)
                    ask(scope, asking, answer, client, m, model, takenAt, false, model.goingBack)
            },
            onDo = {
                confirm.value = false
                ask(scope, asking, answer, client, m, model, takenAt, true, model.goingBack)
            },
            onCancel = { confirm.value = false },
            answering = names,
            back = model.goingBack,
        )
    }
}

/**
 * Отправляет узлу команду обновления. [force] — переключить сразу,
 * [back] — вернуть прежнюю версию.
 */
private fun ask(
    scope: CoroutineScope,
    asking: MutableState<Boolean>,
    answer: MutableState<String?>,
    client: HappierClient,
    m: MachineInfo,
    model: NodeUpdateView.Model,
    takenAt: MutableState<Long?>,
    force: Boolean,
    back: Boolean = false,
) {
    // Set before launching so the card shows the sending label and ignores further presses; the
    // previous answer is cleared so a stale notice disappears.
    asking.value = true
    answer.value = null
    scope.launch {
        // A null result means the command was accepted; any string is the refusal text shown to
        // the user.
        val refused = client.askNodeUpdate(
            m.id,
            "компьютер ${PlatformInfo.model}",
            force = force,
            replace = !back && model.action == NodeUpdateView.Action.TryAgain,
            back = back,
        )
        // Только принятая команда прячет кнопку.
        if (refused == null) takenAt.value = System.currentTimeMillis()
        answer.value = refused ?: "Компьютер принял команду"
        asking.value = false
    }
}

/** Карточка обновления ZenmeRex: версия, статус и кнопка действия. */
@Composable
fun NodeUpdateCard(
    installed: String?,
    model: NodeUpdateView.Model,
    button: Boolean,
    asking: Boolean,
    onPress: () -> Unit,
) {
    // Nothing offered, nothing in progress and no action: only the version row is drawn.
    if (model.offered == null && model.progress == null && model.action == NodeUpdateView.Action.None) {
        NodeVersionRow(installed, model.status)
        return
    }
    // A plain "update now" with no progress hides the status line, leaving only the waiting
    // subtitle if any.
    val plain = model.action == NodeUpdateView.Action.Now && model.progress == null
    val sayWait = waitingSubtitle(model)
    // Подпись ожидания не показывается, когда подтверждение спросит о работающих агентах.
    val subtitle = listOfNotNull(
        if (plain) null else model.status,
        sayWait.takeIf { it != null && !(model.action == NodeUpdateView.Action.ConfirmNow && model.answering.isNotEmpty()) },
    ).joinToString("\n")
    // The label is replaced, not hidden, while the command is being sent, so the card keeps its
    // shape.
    val action = if (model.action != NodeUpdateView.Action.None && button)
        if (asking) "Передаю компьютеру…" else nodeUpdateLabel(model.action, model.goingBack)
    else null
    // With installed "A" and offered "B" the title is "ZenmeRex A → B"; a null installed version
    // gives "ZenmeRex → B".
    val title = listOfNotNull("ZenmeRex", installed, model.offered?.let { "→ $it" }).joinToString(" ")
    Notice(subtitle, action = action, title = title, icon = Icons.Outlined.SystemUpdate, onClick = { if (!asking) onPress() },
        progress = model.progress?.let { { LimitBar(it / 100f) } })
}

/** Строка с версией ZenmeRex без кнопки. */
@Composable
fun NodeVersionRow(installed: String?, status: String?) {
    Group {
        // A missing version shows as "—"; the status, when present, follows after " · ".
        ItemRow("ZenmeRex", listOfNotNull(installed ?: "—", status).joinToString(" · "), Icons.Outlined.SystemUpdate, hue = Hue.Violet)
    }
}
