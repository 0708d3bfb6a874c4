/*
 * Shows group notices taken from the chat between the user and their assistant's bot. The
 * composable resolves the assistant, its bot and that chat from client state, then loads unread
 * rows with retries. It shows the last three pending notices that are not hidden here, plus a
 * summary line that opens the chat. Dismissing a notice, finishing a sandbox sign-in or reaching a
 * ready sandbox update all go through markRead. markRead updates the hidden set shared with
 * putAwayHere, and reports the read position to the server only when the history is complete.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.GroupNotices
import com.zenmerex.app.core.assistants.MachineCage
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.OwnAssistants
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.text.ruPlural
import com.zenmerex.app.ui.Notice

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Уведомления о группах из чата с ассистентом; правила разбора — `core.assistants.GroupNotices`. */
@Composable
fun AssistantGroupNotices(
    client: HappierClient,
    session: SessionInfo,
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val settings by client.accountSettings.collectAsState()
    val sessions by client.sessions.collectAsState()
    // With no signed-in user, nothing is drawn; the same early return applies when the assistant,
    // its bot or its chat cannot be found.
    val myId = client.me.collectAsState().value?.id ?: return
    val assistant = remember(session, settings) { Assistants.of(session, settings) } ?: return
    val botId = remember(settings, assistant) { OwnAssistants.botOf(settings, assistant) } ?: return
    val dm = remember(sessions, settings, assistant) {
        OwnAssistants.botChat(sessions.values, settings, assistant)
    } ?: return

    // Выборка при каждом изменении чата; при ошибке — повторы с паузой,
    // удваиваемой до 2 мин.
    val listing = remember(dm.id) { mutableStateOf(GroupNotices.Unread(emptyList(), false)) }
    // Keyed on chat id and seq, so a new message restarts the load, and a restart cancels any loop
    // still waiting in delay.
    LaunchedEffect(dm.id, dm.seq) {
        // The pause before each retry goes 5 s, 10 s, 20 s, 40 s, 80 s, and then stays at 120 s.
        var pause = 5_000L
        while (true) {
            val got = runCatching {
                // GroupNotices.unread receives a page loader that passes on its `before` cursor
                // and asks for at most 100 rows per page.
                GroupNotices.unread(myId) { before ->
                    client.fetchRows(dm.id, before = before, limit = 100)
                }
            }
            if (got.isSuccess) {
                // getOrThrow cannot throw here, because success was checked just above.
                listing.value = got.getOrThrow()
                break
            }
            delay(pause)
            pause = minOf(pause * 2, 120_000L)
        }
    }
    val unread = listing.value.rows
    // Спрятанное переживает уход с экрана: хранится в `putAwayHere`.
    val hidden = remember(dm.id) {
        // Starts from putAwayHere, so notices dismissed earlier stay hidden when the screen is
        // shown again.
        mutableStateOf(GroupNotices.putAwayHere[dm.id] ?: emptySet())
    }
    val pending = remember(unread, myId, botId) {
        GroupNotices.pending(unread, myId, botId)
    }
    val shown = remember(pending, hidden.value) { pending.filter { it.seq !in hidden.value } }
    // With 5 shown notices, last3 holds the final three and hiddenCount is 2.
    val last3 = shown.takeLast(3)
    val hiddenCount = shown.size - last3.size
    val scope = rememberCoroutineScope()
    val openChat = LocalOpenPeopleChat.current
    var signInSheetFor by remember { mutableStateOf<GroupNotices.Notice?>(null) }
    // Статус обновления изоляции машины: пока идёт — «Обновляю…».
    // Сбрасывается при смене машины.
    val machineId = session.machineId
    val cage = remember(machineId) {
        mutableStateOf<MachineCage.Status?>(null)
    }
    // Есть более ранние непрочитанные, ещё не загруженные.
    val moreLate = !listing.value.complete && unread.isNotEmpty()

    // When there are no visible notices and no older unloaded ones, the column is skipped
    // entirely.
    if (last3.isNotEmpty() || moreLate) {
        Column(
            modifier,
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The summary is drawn only when openChat exists, because its only action opens the
            // chat.
            if ((hiddenCount > 0 || moreLate) && openChat != null) {
                // For example, moreLate with hiddenCount 2 gives the first sentence plus the note
                // about 2 messages that did not fit, while no moreLate with hiddenCount 2 gives
                // "Ещё 2 сообщения о группах".
                val early = if (moreLate) {
                    "Есть и более ранние сообщения о группах" +
                        if (hiddenCount > 0) {
                            " — ещё $hiddenCount ${hiddenCount.ruPlural("сообщение", "сообщения", "сообщений")} " +
                                "здесь не поместились"
                        } else {
                            ""
                        }
                } else {
                    val more = hiddenCount.ruPlural("сообщение", "сообщения", "сообщений")
                    "Ещё $hiddenCount $more о группах"
                }
                Notice(
                    early,
                    action = "Открыть",
                    modifier = Modifier.fillMaxWidth(),
                ) { openChat(dm.id) }
            }
            for (n in last3) {
                // Идёт обновление изоляции — нажатие ничего не делает.
                val busy = n.fix == GroupNotices.Fix.SandboxUpdate &&
                    cage.value?.state == MachineCage.State.Running
                // Пока обновление не готово, к тексту добавляется его статус.
                val text = cage.value?.let {
                    // Status text is added only to sandbox-update notices that are not Ready;
                    // while cage is null, the plain text is shown.
                    if (n.fix == GroupNotices.Fix.SandboxUpdate && it.state != MachineCage.State.Ready) {
                        n.text + "\n\n" + MachineCage.text(it)
                    } else {
                        n.text
                    }
                } ?: n.text
                // Priority is: busy label, then the fix label, then "Открыть" for notices that ask
                // something or are addressed to the owner, but only if a chat opener exists.
                val action = when {
                    busy -> "Обновляю…"
                    n.fix != null -> n.fix.label
                    n.asks || n.kind == "to-owner" ->
                        if (openChat != null) "Открыть" else null
                    else -> null
                }
                Notice(
                    text,
                    error = n.kind == "unavailable",
                    action = action,
                    dismiss = "Понятно",
                    onDismiss = { markRead(dm, pending, scope, hidden, listing, client, n) },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // A click during a running update is ignored.
                    if (busy) {
                        return@Notice
                    }
                    when (n.fix) {
                        GroupNotices.Fix.SandboxLogin -> signInSheetFor = n
                        GroupNotices.Fix.SandboxUpdate ->
                            machineId?.let {
                                scope.launch {
                                    // runCageSetup reports progress through the callback into
                                    // cage, which redraws the text and the busy label while it
                                    // runs.
                                    val status = runCageSetup(client, it) { s -> cage.value = s }
                                    // Уведомление убирается только при готовом итоге.
                                    if (status.state == MachineCage.State.Ready) {
                                        markRead(dm, pending, scope, hidden, listing, client, n)
                                    }
                                }
                            }
                        GroupNotices.Fix.Settings -> onOpenSettings()
                        else -> openChat?.invoke(dm.id)
                    }
                }
            }
        }
    }

    // The sheet stays open while signInSheetFor holds a notice; without a machine, the sheet
    // closes itself at once.
    signInSheetFor?.let { notice ->
        val machine = session.machineId
        if (machine == null) {
            signInSheetFor = null
            return@let
        }
        // Provider falls back from the notice, to the session's agent, then to the claude agent.
        val provider = notice.provider ?: session.agent?.id ?: AgentKind.claude.id
        SandboxSignInSheet(
            client,
            session,
            machine,
            provider,
            {
                // The first callback marks the notice read after sign-in succeeds; the second only
                // closes the sheet.
                markRead(dm, pending, scope, hidden, listing, client, notice)
            },
            { signInSheetFor = null },
        )
    }
}

/** Прячет уведомление; отметку о прочтении на сервер шлёт только
 * при полностью загруженной истории. */
private fun markRead(
    dm: SessionInfo,
    pending: List<GroupNotices.Notice>,
    scope: CoroutineScope,
    hidden: MutableState<Set<Long>>,
    listing: MutableState<GroupNotices.Unread>,
    client: HappierClient,
    n: GroupNotices.Notice,
) {
    // The hidden set is updated before any server call, so the notice disappears even if no read
    // mark is sent or the send fails.
    hidden.value = hidden.value + n.seq
    GroupNotices.putAwayHere[dm.id] = hidden.value
    // While older unread rows are not yet loaded, no read mark is sent, so the server is not told
    // they were read.
    if (!listing.value.complete) return
    // When GroupNotices.readUpTo gives no mark for the pending and hidden notices, nothing is
    // sent.
    val mark = GroupNotices.readUpTo(pending, hidden.value) ?: return
    scope.launch {
        // Ошибка отметки не мешает: уведомление уже спрятано.
        runCatching { client.markPeopleRead(dm.id, mark.seq, mark.localId) }
    }
}

/**
 * Takes the receiver as the count and forwards to the imported four-argument ruPlural.
 */
private fun Int.ruPlural(one: String, few: String, many: String): String = ruPlural(this, one, few, many)
