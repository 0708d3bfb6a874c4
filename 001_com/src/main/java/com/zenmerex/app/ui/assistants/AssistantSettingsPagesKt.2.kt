package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.AssistantEngine
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ChatPeerTrustSheet
import com.zenmerex.app.ui.chat.PermissionsGroup
import com.zenmerex.app.ui.chat.permissionStatusNote
import com.zenmerex.app.ui.AppIcons
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Badge
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Ink3
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.Row
import com.zenmerex.app.ui.Succ
import com.zenmerex.app.ui.SuccBg

@Composable
private fun RightsPage(client: HappierClient, a: Assistants.Assistant, online: Boolean) {
  val session = a.session
  val settings by client.accountSettings.collectAsState()
  val sessions by client.sessions.collectAsState()
  val machines by client.machines.collectAsState()
  val scope = rememberCoroutineScope()
  // Keyed on the session id, so a message left by one session is cleared when another session is
  // shown.
  val note = remember(session.id) { mutableStateOf<String?>(null) }
  // The host from the live machine list is preferred; the host stored on the session is used only
  // when that machine is absent.
  val host = machines[session.machineId]?.host ?: session.host
  permissionStatusNote(session, host)?.let { Notice(it) }
  PermissionsGroup(session.agent, session.permissionMode) { mode ->
    permissionChanged(scope, note, client, session, mode)
  }
  val avatar = Assistants.avatarKey(session)
  // Without an avatar key there is no setting to read, so the control shows Off and is disabled.
  val answerMode = if (avatar == null) Assistants.AnswerMode.Off else Assistants.answerModeOf(settings, avatar)
  AssignmentsAnswerMode(answerMode, enabled = avatar != null,
    note = "Поручения · Отвечает за меня", compact = false) { want ->
    answerModeChanged(avatar, answerMode, scope, note, client, want)
  }
  // Also keyed on the session id, so switching sessions closes an open trust sheet.
  val trustOpen = remember(session.id) { mutableStateOf(false) }
  if (trustOpen.value) {
    ChatPeerTrustSheet(client, session, sessions) { trustOpen.value = false }
  }
  // The sandbox only exists for provider sessions.
  val isProvider = AssistantEngine.PROVIDERS.contains(session.agent)
  val browser = rememberAssistantBrowser(client, session)
  val sandbox = if (isProvider) rememberAssistantSandbox(client, session, online) else null
  // The group is drawn only when at least one of its rows has something to show.
  if (isProvider || browser != null) {
    Group {
      if (isProvider) {
        Row(
          "Доступ", "Repo + system", AppIcons.Peers,
          click = { trustOpen.value = true },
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
  browser?.failed?.let {
    AppText("Не сохранилось: $it", style = MaterialTheme.typography.bodySmall,
      color = MaterialTheme.colorScheme.error)
  }
  if (sandbox != null) AssistantSandboxExtras(client, session, sandbox)
  // Holds any message that permissionChanged or answerModeChanged left, shown in error colour.
  note.value?.let {
    AppText(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
  }
}
