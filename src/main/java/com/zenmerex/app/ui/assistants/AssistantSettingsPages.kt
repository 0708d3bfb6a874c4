/*
 * Builds the settings pages for one assistant in Compose, along with the restart sheet and the
 * suspend actions behind them. Each page collects the client's session, machine and
 * account-settings flows. It prefers the live session record over the one the assistant was opened
 * with. Taps launch work in a composition-scoped coroutine, which writes its outcome into a
 * MutableState (said, failed or note) that the page shows as text. Busy flags (state.restarting,
 * asking, resetting) are set before each launch and cleared when the work ends. The restart
 * options use them to disable each other, and the restart sheet uses them to refuse closing while
 * anything runs.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.zenmerex.app.core.assistants.AssistantMemory
import com.zenmerex.app.core.assistants.AssistantMemoryEngine
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.RemotePath
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.AssistantEngine
import com.zenmerex.app.ui.chat.ChatController
import com.zenmerex.app.ui.chat.VoicePart
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import com.zenmerex.app.core.assistants.AssistantAvatars
import com.zenmerex.app.ui.AdaptiveSheet
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zenmerex.app.notify.NotifyPolicy
import com.zenmerex.app.ui.chat.ChatNotify
import com.zenmerex.app.ui.chat.VoiceContent
import com.zenmerex.app.ui.chat.rememberChatPlatform
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Notice
import kotlinx.coroutines.launch
import androidx.compose.ui.graphics.vector.ImageVector
import com.zenmerex.app.core.assistants.ContextRefresh
import com.zenmerex.app.core.sync.AssistantMemorySettings
import com.zenmerex.app.ui.ButtonKind
import com.zenmerex.app.ui.CardSurface
import com.zenmerex.app.ui.Hue
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Stable
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.net.ErrorText
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.text.ruPlural
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.Button
import com.zenmerex.app.ui.Hint
import com.zenmerex.app.ui.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.material.icons.outlined.Hub
import androidx.compose.material.icons.outlined.Psychology
import androidx.compose.material.icons.outlined.Tune
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.Subagents
import com.zenmerex.app.core.model.effortOptionFor
import com.zenmerex.app.ui.Option
import com.zenmerex.app.ui.PickerRow
import com.zenmerex.app.ui.SwitchRow
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material.icons.outlined.Code
import androidx.compose.material.icons.outlined.HowToReg
import androidx.compose.material.icons.outlined.RecordVoiceOver
import com.zenmerex.app.core.peers.PeerHolds
import com.zenmerex.app.ui.chat.peerTrustSummary
import com.zenmerex.app.ui.ChoiceRow
import com.zenmerex.app.ui.NavRow
import kotlinx.coroutines.CoroutineScope
import androidx.compose.material.icons.outlined.ClearAll
import com.zenmerex.app.ui.ItemRow
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.text.font.FontWeight
import com.zenmerex.app.ui.IconTile
import com.zenmerex.app.ui.PillButton
import com.zenmerex.app.ui.quietStyle
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import com.zenmerex.app.ui.chat.SessionParamsContent
import com.zenmerex.app.ui.chat.rememberChatUpkeep
import androidx.compose.material3.Icon
import com.zenmerex.app.ui.chat.ChatPeerTrustSheet
import com.zenmerex.app.ui.chat.PermissionsGroup
import com.zenmerex.app.ui.chat.permissionStatusNote
import com.zenmerex.app.ui.AppIcons
import com.zenmerex.app.ui.Badge
import com.zenmerex.app.ui.Ink3
import com.zenmerex.app.ui.Succ
import com.zenmerex.app.ui.SuccBg
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material.icons.outlined.RestartAlt
import com.zenmerex.app.core.model.Delegations
import com.zenmerex.app.core.assistants.refreshAssistantContext
import com.zenmerex.app.core.assistants.resetAssistantContext
import com.zenmerex.app.core.assistants.switchAssistantEngine
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.ui.QuotaInline
import com.zenmerex.app.ui.settings.AccountChoiceRow

/**
 * Settings state for one assistant. Loads its CLAUDE.md, its memory fact count and its
 * schedule count in the background whenever the session, machine or memory dir changes.
 */
@Composable
fun rememberAssistantSettingsState(
    client: HappierClient,
    a: Assistants.Assistant,
): AssistantSettingsState {
    // Collecting both flows makes this function recompose on any session or machine change, so the
    // session and online values below stay current.
    val sessions by client.sessions.collectAsState()
    val machines by client.machines.collectAsState()
    val session = sessions[a.session.id] ?: a.session
    // Keyed on the session id only: another assistant gets a fresh state object, while changes to
    // the same session keep the loaded values.
    val st = remember(a.session.id) { AssistantSettingsState(client, a) }
    val scope = rememberCoroutineScope()
    // The draft is built only while the state reports it isn't ready. Its callback bumps
    // characterRound, which re-keys the CLAUDE.md effect below so the file is read again. The
    // callback is remembered per state, so the same lambda is passed each time.
    if (!st.isDraftReady) {
        st.draft = CharacterDraft(client, scope, remember(st) { { st.characterRound += 1 } })
    }
    // Reassigned on every composition, so the memory controls always see the current session and
    // restart flag.
    st.memory = rememberAssistantMemoryControls(client, a, session, st.restarting)
    // False both when the session has no machine id and when the machine is unknown or inactive.
    val online = machines[session.machineId]?.active ?: false
    val machineId = session.machineId
    val dir = session.path

    // Re-runs when the session, the character round or the online flag changes. For example, a
    // machine coming back online triggers a fresh read.
    LaunchedEffect(a.session.id, st.characterRound, online) {
        // Cleared first, so the text from the previous round isn't shown while the new read is in
        // flight.
        st.characterFile = null
        // Holds a Result: success carries the file text, failure carries the read error. With no
        // machine, no path or no connection, it is a failure made locally without any request.
        st.characterFile = if (machineId != null && dir != null && online) {
            runCatching {
                // The file is read from the session's working directory and decoded as UTF-8.
                client.fsRead(machineId, RemotePath.join(dir, "CLAUDE.md")).decodeToString()
            }
        } else {
            Result.failure(IllegalStateException("offline"))
        }
    }

    // The running memory engine's directory is part of the effect key, so switching directories
    // counts the facts again.
    val memoryDir = AssistantMemoryEngine.runningOf(session).dir
    LaunchedEffect(a.session.id, online, memoryDir) {
        // A failed count is ignored and the previous st.facts stays. Offline, nothing is counted
        // at all.
        if (machineId != null && dir != null && online) {
            runCatching { AssistantMemory.count(client, machineId, dir, memoryDir) }
                .onSuccess { st.facts = it }
        }
    }

    LaunchedEffect(a.session.id) {
        // Counts automations attached to this exact session id. Only the session id keys this
        // effect, so going online or offline doesn't recount. A failure leaves st.schedules
        // unchanged.
        runCatching { client.listAutomations().count { it.existingSessionId == a.session.id } }
            .onSuccess { st.schedules = it }
    }
    return st
}

// Picks which settings page to draw for the chosen AssistantPage and passes it the
// live session, machine and account state.
@Composable
fun AssistantPageContent(
    client: HappierClient,
    a: Assistants.Assistant,
    prefs: AppPrefs,
    controller: ChatController?,
    page: AssistantPage,
    state: AssistantSettingsState,
    onPage: (AssistantPage) -> Unit = {},
) {
    // The three flows are collected here too, so the chosen page gets current data even when the
    // caller's copies are stale.
    val sessions by client.sessions.collectAsState()
    val settingsState by client.accountSettings.collectAsState()
    val machines by client.machines.collectAsState()
    // Prefer the live session; fall back to the one the assistant was opened with.
    val session = sessions[a.session.id] ?: a.session
    // With account settings loaded, the assistant is rebuilt from the live session and those
    // settings. Before they arrive, the original assistant is copied with only the session
    // replaced.
    val assistant = settingsState?.let { Assistants.of(session, it) } ?: a.copy(session = session)
    val machine = machines[session.machineId]
    val online = machine?.active ?: false

    // Each AssistantPage value maps to one page. Nested pages reach their sub-pages only through
    // onPage, for example Voice → VoiceModel → VoicePick.
    when (page) {
        AssistantPage.Main -> AssistantMain(
            client, assistant, prefs, controller, state, online, onPage
        )
        AssistantPage.Model -> ModelPage(client, assistant, controller)
        // Gets the memory controls and restart flag held in the shared settings state, and its
        // callback leads to the Sleep page.
        AssistantPage.Memory -> AssistantMemoryPage(
            client,
            assistant,
            session,
            state.memory,
            state.restarting,
            true,
            { onPage(AssistantPage.Sleep) },
            {},
        )
        AssistantPage.Voice -> VoicePage(assistant, prefs, controller, online) {
            onPage(AssistantPage.VoiceModel)
        }
        AssistantPage.VoiceModel -> VoiceDeeper(
            controller, online, VoicePart.Model, onVoices = { onPage(AssistantPage.VoicePick) }
        )
        AssistantPage.VoicePick -> VoiceDeeper(controller, online, VoicePart.Voices)
        AssistantPage.Schedules -> {
            // Shown inline with no pending message and a no-op close, because here it is a page
            // rather than a sheet.
            ScheduleContent(
                client,
                session,
                waiting = null,
                onClose = {},
                inline = true,
                onNight = { onPage(AssistantPage.Sleep) },
            )
        }
        AssistantPage.Rights -> RightsPage(client, assistant, online)
    AssistantPage.Groups -> TeamContextsSheet(client, assistant, embedded = true) {}
    AssistantPage.Notify -> NotifyPage(client, assistant)
    // The context sheet appears only for agents in AssistantEngine.PROVIDERS, while the refresh
    // journal is shown for every session.
    AssistantPage.Expert -> {
      if (session.agent in AssistantEngine.PROVIDERS) {
        AssistantContextSheet(client, assistant, onBack = {}, embedded = true)
      }
      AssistantRefreshJournal(session)
    }
    AssistantPage.Sleep -> AssistantSleepGroups(client, assistant, online)
  }
}

/**
 * Falls back to the "no avatar" label when the pack key is null or AssistantAvatars has no pack
 * for it.
 */
fun assistantAvatarTitle(pack: String?): String =
    AssistantAvatars.pack(pack)?.title ?: "Без аватара"

/** Уведомления чата ассистента. */
@Composable
private fun NotifyPage(client: HappierClient, a: Assistants.Assistant) {
    val settings by client.accountSettings.collectAsState()
    // The per-chat entry is looked up by session id and may be null when the chat has no choice of
    // its own.
    val effective = NotifyPolicy.of(settings)
    val current = effective.chats[a.session.id]
    val scope = rememberCoroutineScope()
    // Выбор, ещё не подтверждённый сервером: до ответа показываем его вместо текущего.
    val pending = remember(a.session.id) { mutableStateOf<ChatNotify.Choice?>(null) }
    // Причина последней неудачной записи.
    val failed = remember(a.session.id) { mutableStateOf<String?>(null) }
    // While a save is pending, the tapped choice is shown at once, and the server's value takes
    // over after the save ends.
    val shown = pending.value?.value ?: current
    Group { notifyPageBody(shown, pending, failed, scope, client, a) }
    // The failure line sits below the group and stays until the next tap clears it.
    failed.value?.let {
        AppText(
            "Не сохранилось: $it",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** Голос: авто-озвучка, «читать всё» и ударения. */
@Composable
private fun VoicePage(
    a: Assistants.Assistant,
    prefs: AppPrefs,
    controller: ChatController?,
    online: Boolean,
    /** Переход к выбору модели. */
    onModel: () -> Unit,
) {
    val sid = a.session.id
    // A null reason means read-aloud can be used. Otherwise the reason string is shown as each
    // switch's subtitle.
    val voiceReason = voiceUnavailable(controller, online)
    // Значения перечитываются при каждой смене версии настроек.
    val voiceChanged by prefs.version.collectAsState()
    // The three prefs are re-read whenever the prefs version flow emits a new value, and also when
    // the session id changes.
    val speak = remember(sid, voiceChanged) { prefs.autoSpeak(sid) }
    val all = remember(sid, voiceChanged) { prefs.ttsReadAll(sid) }
    val stress = remember(sid, voiceChanged) { prefs.ttsStress(sid) }
    // The rows are built as lambdas, so the same switches can be placed inside VoiceContent's
    // slots or shown alone in a plain group.
    val micBlock: @Composable () -> Unit = {
        voicePageSpeakRows(voiceReason, speak, prefs, sid, controller, all)
    }
    val speechBlock: @Composable () -> Unit = { voicePageStressRow(stress, voiceReason, prefs, sid) }
    // The full voice screen needs both a controller and no blocking reason. Otherwise only the
    // rows appear, disabled and showing the reason.
    if (voiceReason == null && controller != null) {
        VoiceContent(
            controller,
            rememberChatPlatform(controller),
            VoicePart.Main,
            onModel = onModel,
            rowsBefore = micBlock,
            rowsBetween = speechBlock,
        )
    } else {
        Group {
            micBlock()
            speechBlock()
        }
    }
}

/** Вложенная страница голоса: показывает часть [part] или причину, по которой голос недоступен. */
@Composable
private fun VoiceDeeper(
    controller: ChatController?,
    online: Boolean,
    part: VoicePart,
    onVoices: () -> Unit = {},
) {
    val reason = voiceUnavailable(controller, online)
    // A null controller already gives a non-null reason. The extra check lets the compiler treat
    // controller as non-null below.
    if (reason != null || controller == null) {
        // The fallback text is never reached in practice, because reason is non-null whenever
        // controller is null.
        Notice(reason ?: "Нет чата с ассистентом")
        return
    }
    VoiceContent(
        controller, rememberChatPlatform(controller),
        part = part, onVoices = onVoices,
    )
}

/** Why read-aloud can't attach right now. */
fun voiceUnavailable(controller: ChatController?, online: Boolean): String? =
    when {
        controller == null -> "Нет чата с ассистентом"
        controller.speakerState == null -> "Это приложение пока не читает ответы вслух — включите на компьютере или телефоне Android"
        !online -> "Компьютер ассистента не в сети"
        else -> null
    }

/**
 * Sheet offering ways to restart the assistant's conversation.
 */
@Composable
fun AssistantRestartSheet(
    client: HappierClient,
    state: AssistantSettingsState,
    onDismiss: () -> Unit,
) {
    val sessions by client.sessions.collectAsState()
    val machines by client.machines.collectAsState()
    // Prefer the live session record over the one the settings state was built from.
    val fresh = sessions[state.a.session.id] ?: state.a.session
    val session = fresh
    val name = state.a.name
    val online = machines[session.machineId]?.active ?: false
    val scope = rememberCoroutineScope()
    // These three states are remembered without a key, so they last as long as this sheet stays in
    // composition and reset when it is reopened.
    val said = remember { mutableStateOf<String?>(null) }
    val asking = remember { mutableStateOf(false) }
    val resetting = remember { mutableStateOf(false) }
    // Offline blocks the in-place restart first. Otherwise AssistantMemorySettings decides, and
    // null means the restart is allowed.
    val blocker = if (!online) "компьютер ассистента не в сети" else AssistantMemorySettings.restartBlocker(session)
    // Only the newest refresh-log entry is used; with an empty log it is null and the note is left
    // out.
    val last = ContextRefresh.log(session).firstOrNull()
    val waiting = AssistantMemorySettings.waiting(session)
    AdaptiveSheet(
        onDismiss = remember(state, onDismiss) { { dismissIfIdle(state, onDismiss, asking, resetting) } },
    ) {
        restartSheetContent(name, blocker, state, scope, client, session, last, online, waiting, said, asking, resetting)
    }
}


// Сбрасывает ошибку и запускает действие над сессией; сбой попадает в failed.
private fun modelPageAct(
    scope: kotlinx.coroutines.CoroutineScope,
    failed: MutableState<String?>,
    client: HappierClient,
    session: SessionInfo,
    block: suspend (HappierClient, String) -> Unit,
) {
    // Cleared before launching, so an old error doesn't stay on screen while the new action runs.
    failed.value = null
    scope.launch {
        try {
            block(client, session.id)
        } catch (t: Throwable) {
            // Any exception from the action becomes a readable message, with "не сохранилось" as
            // the fallback text.
            failed.value = ErrorText.of(t, "не сохранилось")
        }
    }
}


// Content of the character sheet: an editor while the draft has text, a notice once it is saved.
@Composable
private fun ColumnScope.CharacterSheetContent(
    assistant: Assistants.Assistant,
    draft: CharacterDraft,
    onDismiss: () -> Unit,
    restart: (() -> Unit)?,
) {
    Column(
        modifier = Modifier
            .padding(horizontal = 20.dp)
            .padding(bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        AssistantSheetTitle(assistant, "Характер · ${assistant.name}")
        // A null text means the editor isn't shown. The sheet then shows either the saved notice
        // or, if not saved, only its title.
        val text = draft.text
        if (text != null) {
            // Every keystroke goes to the draft, which decides whether the text now differs from
            // the saved one (draft.changed).
            AppTextField(
                value = text,
                onValueChange = draft::edit,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 420.dp),
                placeholder = {
                    Text("Каким ${assistant.name} должен быть в разговоре.")
                },
                maxLines = 14,
                minLines = 6,
            )
            Hint(text = "Своими словами, как рассказали бы другу. Это главное в том, как ${assistant.name} отвечает.")
            draft.error?.let {
                AppText(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Shows the character count with the noun form that ruPlural picks for
                // text.length.
                AppText(
                    "${text.length} ${ruPlural(text.length, "знак", "знака", "знаков")}",
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // While a save runs, a spinner appears and both buttons are disabled, so a second
                // save can't start.
                if (draft.busy) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                }
                TextButton(onDismiss, enabled = !draft.busy) { cancelLabel() }
                Button(
                    onClick = { draft.save() },
                    enabled = !draft.busy && draft.changed,
                ) { saveLabel() }
            }
        } else if (draft.saved) {
            Notice(
                "Сохранено. ${assistant.name} узнает новый характер со следующего запуска.",
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Spacer(Modifier.weight(1f))
                TextButton(onDismiss) { closeLabel() }
                // The restart button appears only when a restart handle is provided. It closes the
                // sheet first and then starts the restart.
                if (restart != null) {
                    Button(
                        onClick = {
                            onDismiss()
                            restart()
                        },
                    ) { restartLabel() }
                }
            }
        }
    }
}

/** The character editor as a sheet: closing asks first while the text is changed, and waits for a running save. */
@Composable
internal fun CharacterSheet(a: Assistants.Assistant, draft: CharacterDraft, onDismiss: () -> Unit) {
    val restart = LocalAssistantRestart.current
    // Close requests are dropped while a save is busy. When the text is changed, the sheet asks
    // for confirmation before closing.
    AdaptiveSheet(onDismiss = { if (!draft.busy) onDismiss() }, confirmClose = draft.changed) {
        CharacterSheetContent(a, draft, onDismiss, restart)
    }
}

@Composable
private fun ColumnScope.rightsPageBody(
    provider: Boolean,
    session: SessionInfo,
    trustOpen: MutableState<Boolean>,
    browser: AssistantBrowserState?,
    sandbox: AssistantSandboxState?,
) {
    // The trust row is shown only for provider sessions. Its tap just sets trustOpen, and the
    // caller watches that to open the trust sheet.
    if (provider) {
        val summary = peerTrustSummary(PeerHolds.chatTrust(session))
        NavRow(
            title = "Принимать без подтверждения от…",
            icon = Icons.Outlined.HowToReg,
            hue = Hue.Blue,
            trailing = summary,
            onClick = { trustOpen.value = true },
        )
    }

    // The browser and sandbox rows appear only when their state holders exist.
    if (browser != null) {
        AssistantBrowserRow(browser)
    }
    if (sandbox != null) {
        AssistantSandboxRow(sandbox)
    }
}

@Composable
private fun ColumnScope.notifyPageBody(
    shown: NotifyPolicy.Chat?,
    pending: MutableState<ChatNotify.Choice?>,
    failed: MutableState<String?>,
    scope: CoroutineScope,
    client: HappierClient,
    a: Assistants.Assistant,
) {
    for (c in ChatNotify.choices) {
        // Every row is locked while any save is pending, so only one settings write runs at a
        // time.
        val locked = pending.value != null
        ChoiceRow(
            title = c.title,
            subtitle = c.subtitle,
            selected = c.value == shown,
            enabled = !locked,
            showCheckWhenIdle = true,
            onClick = {
                if (c.value != shown) {
                    // Pending is set before the coroutine starts, so the new selection and the
                    // locked rows appear on the very next frame.
                    pending.value = c
                    failed.value = null
                    scope.launch { notifyPageSave(client, a, c, failed, pending) }
                }
            },
        )
    }
}

@Composable
private fun voicePageSpeakRows(
    reason: String?,
    speak: Boolean,
    prefs: AppPrefs,
    sid: String,
    controller: ChatController?,
    all: Boolean,
) {
    // Checked only when there is no blocking reason, so a stored "on" shows as off while voice is
    // unavailable.
    SwitchRow(
        title = "Озвучивать ответы",
        subtitle = reason,
        icon = Icons.AutoMirrored.Outlined.VolumeUp,
        hue = Hue.Pink,
        checked = speak && reason == null,
        enabled = reason == null,
        onCheckedChange = { on ->
            prefs.setAutoSpeak(sid, on)
            if (!on && controller != null) {
                // Turning auto-speak off also stops any reply being read aloud right now, not just
                // future ones.
                controller.stopAutoSpeaking()
            }
        },
    )
    // Same gating as above: disabled and shown off while there is a blocking reason.
    SwitchRow(
        title = "Читать всё, включая код",
        subtitle = null,
        icon = Icons.Outlined.Code,
        hue = Hue.Blue,
        checked = all && reason == null,
        enabled = reason == null,
        onCheckedChange = { prefs.setTtsReadAll(sid, it) },
    )
}

@Composable
private fun voicePageStressRow(
    stress: Boolean,
    reason: String?,
    prefs: AppPrefs,
    sid: String,
) {
    // The stress switch follows the same rule: it shows stored state only when voice is available.
    SwitchRow(
        title = "Ударения",
        subtitle = null,
        icon = Icons.Outlined.RecordVoiceOver,
        hue = Hue.Violet,
        checked = stress && reason == null,
        enabled = reason == null,
        onCheckedChange = { on ->
            prefs.setTtsStress(sid, on)
        },
    )
}

// ----- Голос: главная + вложенные редакторы -------------------------------------------------

// Content of the voice page group: the block above, then the block between.
@Composable
private fun ColumnScope.VoiceGroupContent(
    before: @Composable () -> Unit,
    between: @Composable () -> Unit,
) {
    before()
    between()
}

// ----- диалоги / листы ----------------------------------------------------------------------

private fun dismissIfIdle(
    st: AssistantSettingsState,
    onDismiss: () -> Unit,
    asking: MutableState<Boolean>,
    resetting: MutableState<Boolean>,
) {
    // Closes only when none of the three operations is running. Otherwise the close request is
    // dropped.
    if (!st.restarting && !isAsking(asking) && !isResetting(resetting)) onDismiss()
}

private fun startRestart(
    st: AssistantSettingsState,
    scope: CoroutineScope,
    resultText: MutableState<String?>,
    client: HappierClient,
    sess: SessionInfo,
) {
    // Set synchronously before launching, so the option shows busy and the other two disable on
    // the next recompose. restartAssistant clears it whether it succeeds or fails.
    st.restarting = true
    // Clears the previous outcome message so it doesn't mix with the new run.
    setSaid(resultText, null)
    scope.launch { restartAssistant(st, client, sess, resultText) }
}

@Composable private fun RestartWaitingCount(n: Int) {
    AppText("$n", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
}

private fun restartWithMachine(
    sess: SessionInfo,
    scope: CoroutineScope,
    rebuilding: MutableState<Boolean>,
    resultText: MutableState<String?>,
    client: HappierClient,
) {
    // Without a machine id nothing happens and no flag is set; the button is also disabled in that
    // case.
    val machineId = sess.machineId ?: return
    // Marks the clean-slate option busy, which also disables the other two options.
    setAsking(rebuilding, true)
    setSaid(resultText, null)
    // The machine id is passed as refreshAssistant's second argument, which it forwards to
    // refreshAssistantContext.
    scope.launch { refreshAssistant(client, machineId, sess, resultText, rebuilding) }
}

private fun resetWithMachine(
    sess: SessionInfo,
    scope: CoroutineScope,
    resetting: MutableState<Boolean>,
    resultText: MutableState<String?>,
    client: HappierClient,
    name: String,
) {
    // Mirrors restartWithMachine: no machine id, no action.
    val machineId = sess.machineId ?: return
    // Marks the immediate-reset option busy until resetAssistant finishes.
    setResetting(resetting, true)
    setSaid(resultText, null)
    scope.launch {
        // The assistant's name is passed along for the success text.
        resetAssistant(client, machineId, sess, name, resultText, resetting)
    }
}

/**
 * Строка «убрать сообщения из очереди» с числом ожидающих; повторный тап во время перезапуска
 * ничего не делает.
 */
@Composable
private fun RestartItem(
    st: AssistantSettingsState,
    scope: CoroutineScope,
    client: HappierClient,
    sess: SessionInfo,
    queued: Int,
    resultText: MutableState<String?>,
) {
    // Remembered with its inputs, so the row doesn't get a new click lambda on every recompose.
    val onClick = remember(st, scope, client, sess) {
        {
            // Shares the restarting flag with the in-place restart. A tap while either runs is
            // ignored, and clearAssistantQueue clears the flag when done.
            if (!st.restarting) {
                st.restarting = true
                scope.launch { clearAssistantQueue(st, client, sess, resultText) }
            }
        }
    }
    ItemRow(
        title = "Убрать сообщения из очереди",
        icon = Icons.Outlined.ClearAll,
        accent = Hue.Red,
        trailing = { RestartWaitingCount(queued) },
        onClick = onClick,
    )
}

// Content of one restart option: an icon with title and text, then either
// a busy spinner, a confirmation step, or a single action button.
@Composable
private fun RestartOption(
    icon: ImageVector,
    hue: Hue,
    title: String,
    text: String,
    button: String,
    kind: ButtonKind,
    busy: Boolean,
    enabled: Boolean,
    confirm: String? = null,
    onClick: () -> Unit
) {
    // Saveable, so an open confirmation survives configuration changes; each option keeps its own
    // flag.
    var asked by rememberSaveable { mutableStateOf(false) }
    CardSurface(Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconTile(icon = icon, hue = hue)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    AppText(
                        title,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    AppText(
                        text,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = quietStyle()
                    )
                }
            }
            // Busy takes priority over everything. While the action runs, only the spinner shows,
            // even if a confirmation was open.
            if (busy) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 3.dp)
                }
            } else if (confirm != null && asked) {
                AppText(
                    confirm,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium
                )
                // Cancel only collapses the confirmation prompt.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    PillButton(
                        text = "Отмена",
                        onClick = { asked = false },
                        modifier = Modifier.weight(1f),
                        kind = ButtonKind.Secondary
                    )
                    // Confirming closes the prompt before running the action, so it is collapsed
                    // once the busy state ends.
                    PillButton(
                        text = button,
                        modifier = Modifier.weight(1f),
                        kind = kind,
                        enabled = enabled,
                        onClick = {
                            asked = false
                            onClick()
                        }
                    )
                }
            } else {
                // With a confirm text, the first tap only opens the prompt and the second tap, in
                // the row above, runs the action. Without one, the tap runs it directly.
                PillButton(
                    text = button,
                    onClick = {
                        if (confirm != null) asked = true else onClick()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    kind = kind,
                    enabled = enabled
                )
            }
        }
    }
}

/**
 * The model tab. A session without an agent gets the session-params sheet; otherwise the engine's
 * own controls are shown, preceded by the agent's restart and update notices.
 */
@Composable
private fun ModelPage(
    client: HappierClient,
    assistant: Assistants.Assistant,
    controller: ChatController?,
) {
    val session = assistant.session
    val scope = rememberCoroutineScope()
    // The state object is kept so modelPageAct can write into it. The delegate below lets the
    // inline lambdas assign it directly.
    val failedState = remember(session.id) { mutableStateOf<String?>(null) }
    var failed by failedState

    // Refresh the agent's models and machine facts through the chat controller, then usage if stale.
    LaunchedEffect(session.id) {
        // Models and machine facts are refreshed only with a controller and a known agent. A usage
        // refresh failure is swallowed, so this page still opens.
        if (controller != null) session.agent?.let {
            controller.refreshModels(it, machineId = session.machineId, cwd = session.path)
            controller.refreshMachineFacts(it, session.machineId)
        }
        runCatching { client.refreshUsageIfStale() }
    }
    // Same list the chat uses, remembered so the sheet doesn't get a fresh object on every recompose.
    val models = if (controller != null) {
        val machineModels by controller.machineModels.collectAsState()
        // Re-derived only when the session's models or the machine's model list change.
        remember(session.models, machineModels) { controller.sessionModels(session) }
    } else session.models
    // Restart and update notices for this session's agent; none without a chat controller.
    val upkeep = controller?.let { rememberChatUpkeep(it, session) }
    // Restart handle provided by the settings window; may be null.
    val restart = LocalAssistantRestart.current

    // The branch with no agent uses the generic params sheet with every setter switched off; the
    // engine branch below has the full controls.
    if (session.agent == null) {
        val usage by client.usage.collectAsState()
        SessionParamsContent(
            agent = session.agent,
            agentModels = models,
            modelId = session.currentModelId,
            appliedModelId = session.appliedModelId,
            effort = session.effort,
            autonomy = session.permissionMode,
            modes = session.modes,
            currentModeId = session.currentModeId,
            canSetModel = false,
            canSetEffort = false,
            canSetPermission = false,
            onAgentChange = { },
            onModelChange = { m -> scope.launch { runCatching { client.setModel(session, m) }.onFailure { failed = it.message } } },
            onEffortChange = { m -> scope.launch { runCatching { client.setEffort(session, m) }.onFailure { failed = it.message } } },
            onAutonomyChange = { },
            onPermissionChange = { m -> scope.launch { runCatching { client.setPermissionMode(session, m) }.onFailure { failed = it.message } } },
            onAutoAllowModeChange = { },
            onDismiss = { },
            // Reading the collected usage recomposes this page when it refreshes.
            usage = usage.let { client.usageFor(session) },
            restartReason = upkeep?.restartReason,
            onRestartAssistant = restart ?: {},
            // Upkeep fields; the rest keep their defaults.
            agentUpdate = upkeep?.agentUpdate,
            agentUpdating = upkeep?.updating ?: false,
            onAgentUpdate = upkeep?.update ?: {},
            extraContent = { SettingsField(icon = { SettingsIcons.BookOpen() }, trailing = { SettingsCloseGlyph() }) { SettingsText("В книжку") } },
            showClose = false,
        )
    } else {
        // The restart notice's action falls back to a no-op when no restart handle is provided.
        val restartReason = upkeep?.restartReason
        if (restartReason != null) Notice(restartReason, actionLabel = "Перезапуск…", onAction = restart ?: {})
        // The update action is ignored while an update is already running, and its label shows
        // progress instead.
        upkeep?.agentUpdate?.let { au ->
            Notice(au, actionLabel = if (upkeep.updating) "Обновляю…" else "Обновить", onAction = { if (!upkeep.updating) upkeep.update() })
        }
        AssistantEngineControls(client, assistant, models = models) {
            EngineModelChoices(models, session) { m ->
                scope.launch { runCatching { client.setModel(session, m) }.onFailure { failed = it.message } }
            }
            val engine = AssistantEngine.current(session)
            val machineId = session.machineId
            if (engine != null && machineId != null) {
                // Switching account calls switchAssistantEngine with a copy of the engine holding
                // the new account. A Failed answer in the pair's first slot is turned into an
                // exception by error(), which modelPageAct catches and shows.
                AccountChoiceRow(client.accounts, engine.agentId, AssistantEngine.accountOf(session), client, machineId) { choice ->
                    modelPageAct(scope, failedState, client, session) { c, id ->
                        (c.switchAssistantEngine(machineId, id, engine.copy(account = choice)).first as? ContextRefresh.Answer.Failed)?.let { error(it.text) }
                    }
                }
            }
            // The picker appears only when the current model has an effort option with at least
            // one choice.
            val effort = models.effortOptionFor(session.currentModelId)?.takeIf { it.choices.isNotEmpty() }
            if (effort != null) PickerRow(
                "Мышление", listOf(Option<String?>(null, "Авто")) + effort.choices.map { Option<String?>(it.value, it.name, it.description) },
                getStr(get(get(session.metadata, "configOptions"), "reasoning_effort"))?.ifBlank { null },
                icon = Icons.Outlined.Psychology, hue = Hue.Violet,
                onPick = { e -> modelPageAct(scope, failedState, client, session, reasoningEffortAction(e)) },
            )
            // Only Claude sessions get this switch. It reads as on when the permission mode is
            // exactly "plan".
            if (session.agent == AgentKind.claude) SwitchRow(
                "Сначала план", "Сначала покажет план и ничего не меняет до согласия", session.permissionMode == "plan",
                Icons.Outlined.Checklist, hue = Hue.Blue,
                onCheckedChange = { on -> modelPageAct(scope, failedState, client, session, planFirstAction(on)) },
            )
            // Shown only for agents Subagents supports. Its state and title come from the same
            // helper.
            if (Subagents.supported(session.agent)) SwitchRow(
                Subagents.TITLE, Subagents.subtitle(session.agent), Subagents.allowed(session), Icons.Outlined.Hub, hue = Hue.Green,
                onCheckedChange = { on -> modelPageAct(scope, failedState, client, session, subagentsAction(on)) },
            )
            val usage by client.usage.collectAsState()
            // The collected usage is read only so its changes recompose this line. The quota shown
            // comes from usageFor.
            usage.let { client.usageFor(session) }?.let { QuotaInline(it, Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) }
        }
    }

    // One error line serves every action on this page; each new action clears it through
    // modelPageAct.
    failed?.let { err ->
        AppText("Не получилось: $err", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
}


@Composable
private fun RightsPage(client: HappierClient, a: Assistants.Assistant, online: Boolean) {
  val session = a.session
  val settings by client.accountSettings.collectAsState()
  val sessions by client.sessions.collectAsState()
  val machines by client.machines.collectAsState()
  val scope = rememberCoroutineScope()
  val note = remember(session.id) { mutableStateOf<String?>(null) }
  // The host from the live machine record wins, with the session's stored host as the fallback.
  val host = machines[session.machineId]?.host ?: session.host
  permissionStatusNote(session, host)?.let { Notice(it) }
  // A mode change goes through permissionChanged, which may report into note.
  PermissionsGroup(session.agent, session.permissionMode) { mode ->
    permissionChanged(scope, note, client, session, mode)
  }
  val avatar = Assistants.avatarKey(session)
  // A session with no avatar key always shows Off, and the control is disabled.
  val answerMode = if (avatar == null) Assistants.AnswerMode.Off else Assistants.answerModeOf(settings, avatar)
  AssignmentsAnswerMode(answerMode, enabled = avatar != null,
    note = "Поручения · Отвечает за меня", compact = false) { want ->
    answerModeChanged(avatar, answerMode, scope, note, client, want)
  }
  // Keyed on the session id, so the trust sheet doesn't stay open when another assistant is shown.
  val trustOpen = remember(session.id) { mutableStateOf(false) }
  if (trustOpen.value) {
    ChatPeerTrustSheet(client, session, sessions) { trustOpen.value = false }
  }
  // The sandbox only exists for provider sessions.
  val isProvider = AssistantEngine.PROVIDERS.contains(session.agent)
  val browser = rememberAssistantBrowser(client, session)
  // The browser holder may be null. The sandbox holder is built only for provider sessions and
  // otherwise is null.
  val sandbox = if (isProvider) rememberAssistantSandbox(client, session, online) else null
  // The group appears only when it would hold at least one row.
  if (isProvider || browser != null) {
    Group {
      if (isProvider) {
        // The access row opens the same trust sheet as trustOpen.
        NavRow(
          "Доступ", "Repo + system", AppIcons.Peers,
          onClick = { trustOpen.value = true },
          trailing = {
            Badge("Активен", SuccBg, Succ)
            Icon(AppIcons.Chevron, null, Modifier.size(12.dp), tint = Ink3)
          },
        )
      }
      if (browser != null) {
        AssistantBrowserRows(session, browser, sandbox)
      }
    }
  }
  // Browser save errors and permission notes appear as separate lines below the group.
  browser?.failed?.let {
    AppText("Не сохранилось: $it", style = MaterialTheme.typography.bodySmall,
      color = MaterialTheme.colorScheme.error)
  }
  if (sandbox != null) AssistantSandboxExtras(client, session, sandbox)
  note.value?.let {
    AppText(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
  }
}

// Content of the restart sheet: its title, the three restart options, the card shown
// while messages are waiting, and the current notice, if any.
@Composable
internal fun ColumnScope.restartSheetContent(
    name: String,
    blocker: String?,
    state: AssistantSettingsState,
    scope: CoroutineScope,
    client: HappierClient,
    session: SessionInfo,
    last: ContextRefresh.Entry?,
    online: Boolean,
    waiting: Int,
    said: MutableState<String?>,
    asking: MutableState<Boolean>,
    resetting: MutableState<Boolean>,
) {
    Column(
        Modifier.padding(horizontal = 16.dp).padding(bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        val genitive = Delegations.genitive(name)
        AppText("Перезапуск $genitive", Modifier.padding(horizontal = 4.dp),
            style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        // The blocker text is added only while no outcome message is shown. The button is disabled
        // while blocked or while either of the other two options runs.
        RestartOption(
            Icons.Outlined.PlayCircle, Hue.Green,
            "С того же места",
            "Разговор продолжится. Помогает, если ассистент завис или после обновления ZenmeRex." +
                if (blocker != null && said.value == null) "\nСейчас нельзя: $blocker." else "",
            "Перезапустить",
            ButtonKind.Primary,
            state.restarting,
            enabled = blocker == null && !asking.value && !resetting.value,
            onClick = {
                startRestart(state, scope, said, client, session)
            }
        )
        // Busy follows asking, and the button needs a live machine and neither of the other
        // operations running. The last refresh entry's title is added when one exists.
        RestartOption(
            Icons.Outlined.RestartAlt, Hue.Violet,
            "С чистого листа",
            "Новый разговор, как только $name закончит ответ: память, договорённости и последние сообщения возьмёт с собой. Переписка в чате останется." +
                if (last != null) "\nПоследний раз: ${ContextRefresh.title(last)}" else "",
            "Начать",
            ButtonKind.Secondary,
            asking.value,
            enabled = online && session.machineId != null && !state.restarting && !resetting.value,
            onClick = {
                restartWithMachine(session, scope, asking, said, client)
            }
        )
        // The only option with a confirmation step. Its enabled rule mirrors the clean-slate
        // option's, with resetting in place of asking.
        RestartOption(
            Icons.Outlined.Bolt, Hue.Red,
            "Сразу",
            "Если $name занят и не освобождается: ответ и фоновые задачи прервутся, новый разговор начнётся сразу — с памятью и последними сообщениями. Что не успело попасть в память, разберёт ближайший сон.",
            "Прервать и начать",
            ButtonKind.Danger,
            resetting.value,
            enabled = online && session.machineId != null && !state.restarting && !asking.value,
            confirm = "Ответ, который $name пишет сейчас, оборвётся, запущенные задачи остановятся. Начать сразу?",
            onClick = {
                resetWithMachine(session, scope, resetting, said, client, name)
            }
        )
        // The queue card appears only when the machine is online, messages are waiting and the
        // session isn't busy working.
        if (online && waiting > 0 && !session.isWorking()) {
            CardSurface(Modifier.fillMaxWidth()) {
                RestartItem(state, scope, client, session, waiting, said)
            }
        }
        // The outcome of the last action, success or failure, stays visible until the next action
        // clears it.
        val notice = said.value
        if (notice != null) Notice(notice)
    }
}

/** Writes the chat's notification choice into the account settings; a failure is kept in [failed]. */
private suspend fun notifyPageSave(
    client: HappierClient,
    a: Assistants.Assistant,
    c: ChatNotify.Choice,
    failed: MutableState<String?>,
    pending: MutableState<ChatNotify.Choice?>,
) {
    runCatching {
        // The update is a transform over the current settings: the notify policy is read, this
        // chat's choice is set, and the policy is written back.
        client.updateAccountSettings { st -> NotifyPolicy.into(st, NotifyPolicy.of(st).withChat(a.session.id, c.value)) }
    }.onFailure { failed.value = ErrorText.of(it, "не сохранилось") }
    // Cleared after success and failure alike, which unlocks the rows. After a success, the shown
    // value then comes from the refreshed settings.
    pending.value = null
}

/** Перезапускает ассистента; разговор продолжается. */
private suspend fun restartAssistant(
    pageState: AssistantSettingsState,
    client: HappierClient,
    session: SessionInfo,
    said: MutableState<String?>,
) {
    // On success the memory controls' changed flag is reset.
    runCatching { AssistantMemorySettings.restart(client, session.id) }
        .onSuccess {
            pageState.memory.changed = false
            said.value =
                "Готово: ассистент перезапущен и продолжает разговор."
        }
        .onFailure {
            said.value = "Не получилось: " +
                ErrorText.of(it, "не удалось перезапустить")
        }
    // Cleared in both outcomes, so the options are enabled again.
    pageState.restarting = false
}

/** Просит ассистента начать с чистого листа, как только он освободится. */
private suspend fun refreshAssistant(
    client: HappierClient,
    message: String,
    session: SessionInfo,
    said: MutableState<String?>,
    asking: MutableState<Boolean>,
) {
    // The when has no else branch, so Queued and Failed are the only answers. The second argument
    // is the machine id passed by restartWithMachine.
    said.value = when (val result = client.refreshAssistantContext(
        message, session.id)) {
        ContextRefresh.Answer.Queued ->
            "Ассистент начнёт с чистого листа, как только освободится."
        is ContextRefresh.Answer.Failed ->
            "Не получилось: ${result.text}"
    }
    // Unlocks the other restart options once the answer is shown.
    asking.value = false
}

/** Сбрасывает контекст ассистента и начинает новый разговор. */
private suspend fun resetAssistant(
    client: HappierClient,
    message: String,
    session: SessionInfo,
    name: String,
    said: MutableState<String?>,
    resetting: MutableState<Boolean>,
) {
    // Same shape as refreshAssistant, but calls the immediate reset.
    said.value = when (val result = client.resetAssistantContext(
        message, session.id)) {
        ContextRefresh.Answer.Queued ->
            "Новый разговор начинается: $name ответит уже в нём."
        is ContextRefresh.Answer.Failed ->
            "Не получилось: ${result.text}"
    }
    // Clears the reset's busy flag, which re-enables the other options.
    resetting.value = false
}

/** Чистит очередь ожидающих сообщений ассистента. */
private suspend fun clearAssistantQueue(
    pageState: AssistantSettingsState,
    client: HappierClient,
    session: SessionInfo,
    said: MutableState<String?>,
) {
    // On success no message is set, and the queue card disappears once the waiting count drops.
    runCatching { AssistantMemorySettings.clearQueue(client, session.id) }
        .onFailure {
            said.value = "Не получилось: " + ErrorText.of(
                it, "не удалось убрать сообщения из очереди")
        }
    // Cleared in both outcomes; the in-place restart shares this flag.
    pageState.restarting = false
}
