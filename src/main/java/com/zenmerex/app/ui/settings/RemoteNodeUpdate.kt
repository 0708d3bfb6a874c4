package com.zenmerex.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.update.NodeUpdateState
import com.zenmerex.app.core.update.NodeUpdateView
import com.zenmerex.app.core.update.UpdateNotices
import com.zenmerex.app.platform.PlatformInfo
import com.zenmerex.app.ui.ActionRow
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.ItemRow
import com.zenmerex.app.ui.LimitBar
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.update.BackVersionSheet
import com.zenmerex.app.ui.update.BusyUpdateSheet
import com.zenmerex.app.ui.update.WhatsNewSheet
import com.zenmerex.app.ui.update.nodeUpdateLabel
import com.zenmerex.app.ui.update.waitingSubtitle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope

/**
 * A node that reported within the last 180 000 ms (3 minutes) counts as present even when the
 * machine is not marked active.
 */
private const val NODE_THERE_MS = 3 * 60_000L
/**
 * After the node accepts an ask, the action button and rollback row stay hidden for 120 000 ms (2
 * minutes), or until the node reports an active update.
 */
private const val TAKEN_MS = 2 * 60_000L

@Composable
fun RemoteNodeUpdate(
    client: HappierClient,
    m: MachineInfo,
    nodeVersion: String?,
    offered: String?,
    fallbackNotes: String?,
) {
    // Every state here is keyed on m.id, so switching to another machine starts from nothing
    // instead of showing the previous node's state.
    var state by remember(m.id) { mutableStateOf<NodeUpdateState?>(null) }
    var loaded by remember(m.id) { mutableStateOf(false) }
    var confirm by remember(m.id) { mutableStateOf(false) }
    var confirmBack by remember(m.id) { mutableStateOf(false) }
    var asking by remember(m.id) { mutableStateOf(false) }
    // The node's answer to the last ask, or null.
    var answer by remember(m.id) { mutableStateOf<String?>(null) }
    // When the node last accepted an ask.
    var takenAt by remember(m.id) { mutableStateOf<Long?>(null) }
    // Whether the notes sheet for the offered version is open.
    var whatsNew by remember(m.id) { mutableStateOf(false) }

    val sessions by client.sessions.collectAsState()
    val scope = rememberCoroutineScope()

    // Poll the node's update state: often while an update runs, less often
    // for an online machine, least often for an offline one. A failed poll
    // keeps the last known state.
    LaunchedEffect(m.id, m.active) {
        // The effect restarts when m.active changes, so a fresh poll runs and the new interval
        // applies at once.
        while (true) {
            // A null result counts like a failure, so the previous state is kept.
            state = runCatching { client.nodeUpdateState(m.id) }.getOrNull() ?: state
            // Set even after a failed poll, so the offer notice or version row appears once the
            // first attempt ends, whatever its outcome.
            loaded = true
            delay(if (state?.active == true) 3_000 else if (m.active) 10_000 else 20_000)
        }
    }

    val s = state
    if (s == null) {
        // No update state from the node: once the first poll is done, the
        // offer is only announced, without a button.
        if (loaded && offered != null) {
            Notice(
                caption =
                    "Обновится само: ZenmeRex проверяет обновления раз в полчаса " +
                        "и переключается, когда агенты освободятся (не позже чем " +
                        "через 6 часов). Кнопка «Обновить» для этого компьютера " +
                        "появится, когда её ZenmeRex обновится." +
                    if (fallbackNotes != null) "" else "\n\nОписание этой версии появится в истории изменений.",
                title = "ZenmeRex ${nodeVersion.orEmpty()} → $offered".replace("  ", " "),
                icon = Icons.Outlined.SystemUpdate,
                onClick = { whatsNew = true },
                // The notes action only when there are notes to show.
                action = if (fallbackNotes != null) "Что нового" else null,
            )
            if (whatsNew) {
                WhatsNewSheet(
                    UpdateNotices.Item("node", "ZenmeRex на компьютере", offered, fallbackNotes),
                    onDismiss = { whatsNew = false },
                )
            }
        } else {
            // Before the first poll, or with nothing offered, only the version row shows, without
            // a status.
            NodeVersionRow(nodeVersion, null)
        }
        return
    }

    // The version the node reports wins over the one passed in.
    val version = s.version ?: nodeVersion
    // Sessions not in the current list give a null title.
    val titles = { id: String -> sessions[id]?.let { Assistants.chatTitle(client.accountSettings.value, it) } }
    val model = NodeUpdateView.of(s, version, offered, names = titles)

    // An accepted ask counts for a while; the node seen lately counts as there.
    val taken = takenAt?.let { System.currentTimeMillis() - it < TAKEN_MS } ?: false
    // For example, s.at 120 000 ms ago is under 180 000, so the node still counts as there.
    val nodeThere = m.active || System.currentTimeMillis() - s.at < NODE_THERE_MS
    // Runs each time s.active changes; once the update is running, the acceptance window ends
    // early.
    LaunchedEffect(s.active) { if (s.active) takenAt = null }

    // The button shows for an online node, or for a recently seen one going
    // back, and not while an accepted ask is still fresh.
    val showAction = (m.active || nodeThere && model.goingBack) && !taken

    NodeUpdateCard(
        installed = version,
        model = model,
        button = showAction,
        asking = asking,
    ) {
        // Busy chats on this node or a confirm-now action open the confirm
        // sheet; otherwise the node is asked directly.
        val busy =
            sessions.values.any { it.machineId == m.id && it.isWorking }
        if (model.action == NodeUpdateView.Action.ConfirmNow || busy) confirm = true
        else ask(scope, { asking = it }, { answer = it }, client, m, model,
            { takenAt = it }, force = model.action == NodeUpdateView.Action.SwitchNow)
    }
    // The node's answer to the last ask; anything but acceptance is flagged.
    answer?.let {
        // The acceptance text set in ask begins with this prefix, so changing either string
        // changes which answers are flagged.
        Notice(it, !it.startsWith("Компьютер принял"))
    }

    // The rollback offer, while the node is there and no ask is pending or
    // freshly accepted.
    val back = model.back
    // Hidden while an ask is in flight, so a second request cannot start from this row.
    if (back != null && nodeThere && !taken && !asking) {
        Group {
            ActionRow(
                "Вернуть прежнюю версию",
                Icons.Outlined.SystemUpdate,
                subtitle = "$back — работала до последнего обновления",
                onClick = { confirmBack = true },
            )
        }
        if (confirmBack) {
            BackVersionSheet(
                version = back,
                computer = m.host,
                onBack = {
                    confirmBack = false
                    ask(scope, { asking = it }, { answer = it }, client, m, model,
                        { takenAt = it }, force = false, back = true)
                },
                onDismiss = { confirmBack = false },
            )
        }
    }
    if (confirm) {
        BusyUpdateSheet(
            title = if (model.goingBack) {
                "Вернуть прежнюю версию ZenmeRex на компьютере «${m.host}» сейчас?"
            } else {
                "Обновить ZenmeRex на компьютере «${m.host}» сейчас?"
            },
            onWait = {
                confirm = false
                if (model.action != NodeUpdateView.Action.ConfirmNow) {
                    // At the confirm-now step, waiting only closes the sheet; only the interrupt
                    // path sends a request.
                    ask(scope, { asking = it }, { answer = it }, client, m, model,
                        { takenAt = it }, force = false, back = model.goingBack)
                }
            },
            onDismiss = { confirm = false },
            // Asks with force, without waiting for the busy chats.
            onNow = { confirm = false
                ask(scope, { asking = it }, { answer = it }, client, m, model,
                { takenAt = it }, force = true, back = model.goingBack)
            },
            // The busy chats as the model names them, or else this node's
            // working sessions.
            who = model.answering.ifEmpty {
                // Used only when the model names no busy chats.
                sessions.values
                    .filter { it.machineId == m.id && it.isWorking }
                    .map { Assistants.chatTitle(client.accountSettings.value, it) }
            },
            back = model.goingBack,
        )
    }
}

/**
 * The node's update card: the plain version row when there is nothing
 * offered, no progress and no action; otherwise a notice with the offer,
 * its status, an optional progress bar and the action.
 */
@Composable
fun NodeUpdateCard(
    installed: String?,
    model: NodeUpdateView.Model,
    button: Boolean,
    asking: Boolean,
    onPress: () -> Unit,
) {
    // With nothing offered, no progress and no action, the card is only the version row.
    if (
        model.offered == null &&
        model.progress == null &&
        model.action == NodeUpdateView.Action.None
    ) {
        NodeVersionRow(installed, model.status)
        return
    }
    // A plain "update now" without progress needs no status line.
    val plain = model.action == NodeUpdateView.Action.Now && model.progress == null
    // At the confirm step with named busy chats the wait reason is left out.
    val waits = waitingSubtitle(model)?.takeUnless {
        // The named busy chats in the sheet already give the reason.
        model.action == NodeUpdateView.Action.ConfirmNow && model.answering.isNotEmpty()
    }
    Notice(
        caption = listOfNotNull(if (!plain) model.status else null, waits).joinToString("\n"),
        action =
            if (model.action != NodeUpdateView.Action.None && button) {
                // While asking, the label changes but the button stays; presses are dropped below.
                if (asking) "Передаю компьютеру…" else nodeUpdateLabel(model.action, model.goingBack)
            } else {
                null
            },
        title = listOfNotNull("ZenmeRex", installed, model.offered?.let { "→ $it" }).joinToString(" "),
        icon = Icons.Outlined.SystemUpdate,
        progress = model.progress?.let { p ->
            {
                // Progress comes in percent: 45 becomes 0.45.
                LimitBar(p / 100f)
            }
        },
        // Presses are ignored while an ask is in flight.
        onClick = { if (!asking) onPress() },
    )
}

/** The plain ZenmeRex version row, with the node's status after the version. */
@Composable
fun NodeVersionRow(installed: String?, status: String?) {
    Group {
        ItemRow(
            title = "ZenmeRex",
            value = listOfNotNull(installed ?: "—", status).joinToString(" · "),
            icon = Icons.Outlined.SystemUpdate,
            hue = Hue.Violet,
        )
    }
}

/** Sends the update (or rollback) request to the node; the result is shown as a notice. */
private fun ask(
    scope: CoroutineScope,
    setAsking: (Boolean) -> Unit,
    setAnswer: (String?) -> Unit,
    client: HappierClient,
    m: MachineInfo,
    model: NodeUpdateView.Model,
    setTakenAt: (Long?) -> Unit,
    force: Boolean,
    // Ask for the previous version instead of the offered one.
    back: Boolean = false,
) {
    setAsking(true)
    // Clears the last answer so its notice disappears while the new ask runs.
    setAnswer(null)
    scope.launch {
        val raw =
            client.askNodeUpdate(
                m.id,
                "компьютер ${PlatformInfo.model}",
                force = force,
                // A retry only for a forward update, never for a rollback.
                retry = !back && model.action == NodeUpdateView.Action.TryAgain,
                rollback = back,
            )
        // No refusal means the node took the command.
        if (raw == null) setTakenAt(System.currentTimeMillis())
        // This text must keep the prefix the caller checks to tell acceptance from refusal.
        setAnswer(raw ?: "Компьютер принял команду")
        // Cleared only after askNodeUpdate returns, so the button keeps its waiting label for the
        // whole request.
        setAsking(false)
    }
}
