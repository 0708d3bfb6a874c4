/*
 * Builds each assistant row of a lazy list from the assistant at the given index. It derives the
 * row's memory line, pin state, machine label, machine note and unread badge from the State
 * holders it was given. Because those values are read inside the composable, the row recomposes
 * when settings, machines, memory states or unread counts change. Pin toggles on pinScope, Profile
 * sets profileRequests and opens the chat, and every other action is stored in actionState for the
 * caller.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zenmerex.app.core.assistants.AssistantGroups
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.model.MachineLink
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.UnreadCounter
import com.zenmerex.app.notify.NotifyPolicy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** Row content for the assistants list's items(): one [AssistantRow] per assistant. */
class AssistantItemContent(
  private val items: List<Assistants.Assistant>,
  private val client: HappierClient,
  private val machineName: (String) -> String,
  private val current: String?,
  private val today: Long,
  private val clock: Long,
  private val pinScope: CoroutineScope,
  private val profileRequests: MutableStateFlow<String?>?,
  private val onOpenChat: (String) -> Unit,
  private val notifyPolicy: NotifyPolicy,
  private val settings: State<Assistants.Settings>,
  private val machines: State<Map<String, MachineInfo>>,
  private val memoryFailures: MutableState<Set<String>>,
  private val memoryStates: State<Map<String, Assistants.MemoryState>>,
  private val showTabs: Boolean,
  private val tab: AssistantGroups.Tab,
  private val actionState: MutableState<Pair<Assistants.Assistant, AssistantAction>?>,
  private val unreadCounts: State<Map<String, Int>>,
) {
  /**
   * The scope parameter is unused, and i must be a valid index into items.
   */
  @Composable
  fun invoke(scope: LazyItemScope, i: Int) {
    val a = items[i]
    // Memory counts as off only when the resolved mode is exactly Off.
    val memoryOff = Assistants.memoryModeOf(settings.value, a.session) == Assistants.MemoryMode.Off
    // m is null for an unknown machine, and then machineActive falls back to false.
    val m = machines.value[a.session.machineId]
    val memory = Assistants.listMemoryLine(
      memoryOff = memoryOff,
      machineActive = m?.active ?: false,
      memoryRegistrationFailed = a.session.machineId in memoryFailures.value,
      state = memoryStates.value[a.session.machineId],
    )
    val avatarKey = Assistants.avatarKey(a.session)
    // With no avatar key the assistant counts as unpinned, and the Pin action below does nothing.
    val pinned = avatarKey?.let { Assistants.isPinned(settings.value, it) } ?: false
    val onAction: (AssistantAction) -> Unit = { action ->
      when (action) {
        AssistantAction.Pin -> if (avatarKey != null) pinScope.launch {
          // Sends the inverse of pinned as read at composition, and runCatching swallows any
          // failure, so no error reaches the row.
          runCatching { client.setAssistantPinned(avatarKey, !pinned) }
        }
        AssistantAction.Profile -> {
          // If profileRequests is null, only the chat is opened.
          profileRequests?.value = a.session.id
          onOpenChat(a.session.id)
        }
        else -> actionState.value = a to action
      }
    }
    // Machine label only on the All tab when tabs are shown.
    val mName = machineName(a.session.machineId)
    // For example, with showTabs false or on a non-All tab, sName is null even though mName was
    // computed.
    val sName = mName.takeIf { showTabs && tab.kind == AssistantGroups.Tab.Kind.All }
    AssistantRow(
      client = client,
      assistant = a,
      machineName = sName,
      selected = a.session.id == current,
      memoryLine = memory,
      today = today,
      machineNote = MachineLink.note(machines.value[a.session.machineId], clock),
      onAction = onAction,
      pinned = pinned,
      // Unread badge for the assistant's session.
      unread = UnreadCounter.badge(
        UnreadCounter.unread(a.session, unreadCounts.value),
        unreadCounts.value[a.session.id],
      ),
      muted = notifyPolicy.muted(a.session.id),
      onOpenChat = { onOpenChat(a.session.id) },
    )
  }
}
