package com.zenmerex.app.ui.shell

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.auth.Servers
import com.zenmerex.app.core.movies.FilmLinks
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ChatRegistry
import com.zenmerex.app.ui.chat.TalkLayer

/** The shell body: the shell content with the talk layer drawn above it, both filling the screen. */
@Composable
private fun AppShellBodyContent(
  prefs: AppPrefs,
  client: HappierClient,
  registry: ChatRegistry,
  inbox: ShellInbox,
  onLogout: () -> Unit,
  servers: Servers,
  onLeave: () -> Unit,
  systemBack: Boolean,
  talkHost: Any?,
) {
  // TalkLayer comes second in the Box, so it is drawn above the shell content and receives touches
  // first where the two overlap.
  Box(Modifier.fillMaxSize()) {
    AppShellContent(prefs, client, registry, inbox, onLogout, servers, onLeave, systemBack)
    TalkLayer(client, prefs, talkHost)
  }
}

/** Puts the current chat into the focused pane. */
private fun focusCurrentChat(currentKey: MutableState<String?>, p: ChatPanes): ChatPanes =
  p.withChat(p.focused, currentKey.value)

/** Persists the hidden inbox failures. */
private fun saveHiddenInboxFailures(prefs: AppPrefs, it: String) {
  // The failures are stored through the draft store under a fixed reserved key. Renaming the key
  // leaves earlier saved values unread.
  prefs.setDraft("__hiddenInboxFailuresV1", it)
}

/** Jumps to the invites page of the settings. */
private fun openInvites(
  settingsStart: MutableState<String>,
  screen: MutableState<Screen>,
  railPlace: MutableState<String>,
  askedHere: MutableState<String?>,
  paneAsk: MutableIntState,
  returns: SnapshotStateList<Any>,
  space: MutableState<Space>,
  chatOpen: MutableState<String?>,
  currentKey: MutableState<String?>,
  peopleKey: MutableState<String?>,
  assistantKey: MutableState<String?>,
  tabsFollow: Boolean,
) {
  // Like the other open helpers, the change runs as the block of appShellContentJump, with the
  // same state passed in.
  appShellContentJump(returns, space, screen, chatOpen, currentKey, peopleKey, assistantKey, settingsStart, tabsFollow) {
    // The settings start page is set before the screen switches to Settings.
    settingsStart.value = "Invites"
    screen.value = Screen.Settings
    appShellContentChosen(railPlace, askedHere, paneAsk)
  }
}

/** Jumps to the memory space, asking it for [key]. */
private fun openMemory(
  memoryAsk: MutableState<String?>,
  space: MutableState<Space>,
  screen: MutableState<Screen>,
  returns: SnapshotStateList<Any>,
  chatOpen: MutableState<String?>,
  currentKey: MutableState<String?>,
  peopleKey: MutableState<String?>,
  assistantKey: MutableState<String?>,
  settingsStart: MutableState<String>,
  tabsFollow: Boolean,
  key: String,
) {
  appShellContentJump(returns, space, screen, chatOpen, currentKey, peopleKey, assistantKey, settingsStart, tabsFollow) {
    // The key is stored before the space changes, so it is already set when Memory becomes the
    // current space.
    memoryAsk.value = key
    appShellContentSelectSpace(space, screen, Space.Memory)
  }
}

/** Jumps to the given film. */
private fun openFilm(
  filmToOpen: MutableState<FilmLinks.Link?>,
  space: MutableState<Space>,
  screen: MutableState<Screen>,
  returns: SnapshotStateList<Any>,
  chatOpen: MutableState<String?>,
  currentKey: MutableState<String?>,
  peopleKey: MutableState<String?>,
  assistantKey: MutableState<String?>,
  settingsStart: MutableState<String>,
  tabsFollow: Boolean,
  film: FilmLinks.Link,
) {
  appShellContentJump(returns, space, screen, chatOpen, currentKey, peopleKey, assistantKey, settingsStart, tabsFollow) {
    appShellContentShowFilm(filmToOpen, space, screen, film)
  }
}

/** Remembers the task to open. */
private fun openTask(taskToOpen: MutableState<String?>, ref: String) {
  // This only records the reference; nothing opens until openTaskChat runs and clears it.
  taskToOpen.value = ref
}

/** Clears the pending task and jumps to the chat of session [sid]. */
private fun openTaskChat(
  taskToOpen: MutableState<String?>,
  client: HappierClient,
  sessions: State<*>,
  assistantSettings: State<*>,
  assistantKey: MutableState<String?>,
  screen: MutableState<Screen>,
  space: MutableState<Space>,
  railPlace: MutableState<String>,
  askedHere: MutableState<String?>,
  paneAsk: MutableIntState,
  me: State<*>,
  peopleKey: MutableState<String?>,
  currentKey: MutableState<String?>,
  chatOpen: MutableState<String?>,
  returns: SnapshotStateList<Any>,
  settingsStart: MutableState<String>,
  tabsFollow: Boolean,
  sid: String,
) {
  // The pending task is cleared first and unconditionally, so it is consumed even when the jump's
  // block ends up opening something else.
  taskToOpen.value = null
  appShellContentJump(returns, space, screen, chatOpen, currentKey, peopleKey, assistantKey, settingsStart, tabsFollow) {
    appShellContentOpenChat(
      client, sessions, assistantSettings, assistantKey, screen, space, railPlace, askedHere, paneAsk, me,
      peopleKey, currentKey, chatOpen, sid,
    )
  }
}

/** Jumps to the game with the given [id]. */
private fun openGame(
  gameToOpen: MutableState<String?>,
  space: MutableState<Space>,
  screen: MutableState<Screen>,
  returns: SnapshotStateList<Any>,
  chatOpen: MutableState<String?>,
  currentKey: MutableState<String?>,
  peopleKey: MutableState<String?>,
  assistantKey: MutableState<String?>,
  settingsStart: MutableState<String>,
  tabsFollow: Boolean,
  id: String,
) {
  appShellContentJump(returns, space, screen, chatOpen, currentKey, peopleKey, assistantKey, settingsStart, tabsFollow) {
    appShellContentShowGame(gameToOpen, space, screen, id)
  }
}

/** Back: at a return point goes back through the returns (stepping back afterwards), otherwise steps back in the history. */
private fun back(
  atReturn: Boolean,
  past: SnapshotStateList<String>,
  ahead: SnapshotStateList<String>,
  here: MutableState<String?>,
  travelling: MutableState<Boolean>,
  railPlace: MutableState<String>,
  screen: MutableState<Screen>,
  currentKey: MutableState<String?>,
  space: MutableState<Space>,
  peopleKey: MutableState<String?>,
  assistantKey: MutableState<String?>,
  returns: SnapshotStateList<Any>,
  sectionStates: SaveableStateHolder,
  onLeave: () -> Unit,
  tabsFollow: Boolean,
  chatOpen: MutableState<String?>,
  settingsStart: MutableState<String>,
  tabs: MutableState<ChatPanes>,
  paneStates: Set<String>,
) {
  // At a return point, the history step is handed to the goBack call as its block instead of
  // running directly. Both branches pass the same arguments to the step.
  if (atReturn) {
    appShellContentGoBack(
      returns, sectionStates, onLeave, tabsFollow, space, screen, chatOpen, currentKey, peopleKey, assistantKey,
      settingsStart, tabs, paneStates,
    ) {
      appShellContentStepBack(past, ahead, here, travelling, railPlace, screen, currentKey, space, peopleKey, assistantKey)
    }
  } else {
    appShellContentStepBack(past, ahead, here, travelling, railPlace, screen, currentKey, space, peopleKey, assistantKey)
  }
}

/** Drops [chat] on the given side of the focused pane. */
private fun dropOnFocused(
  panes: ChatPanes,
  tabs: MutableState<ChatPanes>,
  railPlace: MutableState<String>,
  settingsStart: MutableState<String>,
  screen: MutableState<Screen>,
  space: MutableState<Space>,
  askedHere: MutableState<String?>,
  paneAsk: MutableIntState,
  peopleKey: MutableState<String?>,
  assistantKey: MutableState<String?>,
  client: HappierClient,
  sessions: State<*>,
  assistantSettings: State<*>,
  me: State<*>,
  currentKey: MutableState<String?>,
  chatOpen: MutableState<String?>,
  chat: String,
  side: DropSide,
) {
  // The drop targets the focused pane of the given [panes], not the one in tabs.value. [side] is
  // relative to that pane.
  appShellContentDropChat(
    tabs, railPlace, settingsStart, screen, space, askedHere, paneAsk, peopleKey, assistantKey, client, sessions,
    assistantSettings, me, currentKey, chatOpen, panes.focused, side, chat,
  )
}

/** Opens [chat] in a new tab, selecting it when [select] is set. */
private fun openChatInNewTab(
  tabs: MutableState<ChatPanes>,
  pasts: Map<String, SnapshotStateList<String>>,
  past: SnapshotStateList<String>,
  ahead: SnapshotStateList<String>,
  inbox: ShellInbox,
  railPlace: MutableState<String>,
  settingsStart: MutableState<String>,
  screen: MutableState<Screen>,
  space: MutableState<Space>,
  askedHere: MutableState<String?>,
  paneAsk: MutableIntState,
  peopleKey: MutableState<String?>,
  assistantKey: MutableState<String?>,
  client: HappierClient,
  sessions: State<*>,
  assistantSettings: State<*>,
  me: State<*>,
  currentKey: MutableState<String?>,
  chatOpen: MutableState<String?>,
  here: MutableState<String?>,
  chat: String,
  select: Boolean,
) {
  appShellContentOpenInNewTab(
    tabs, pasts, past, ahead, inbox, railPlace, settingsStart, screen, space, askedHere, paneAsk, peopleKey,
    assistantKey, client, sessions, assistantSettings, me, currentKey, chatOpen, here, chat, select,
  )
}

/** A rail item was picked; listed items also move the rail place to where the shell now is. */
private fun railItemPicked(
  wide: Boolean,
  screen: MutableState<Screen>,
  space: MutableState<Space>,
  panelVisible: MutableState<Boolean>,
  railPlace: MutableState<String>,
  askedHere: MutableState<String?>,
  paneAsk: MutableIntState,
  returns: SnapshotStateList<Any>,
  tabsFollow: Boolean,
  chatOpen: MutableState<String?>,
  currentKey: MutableState<String?>,
  peopleKey: MutableState<String?>,
  assistantKey: MutableState<String?>,
  settingsStart: MutableState<String>,
  item: RailItem,
) {
  appShellContentOnRail(
    wide, screen, space, panelVisible, railPlace, askedHere, paneAsk, returns, tabsFollow, chatOpen, currentKey,
    peopleKey, assistantKey, settingsStart, item,
  )
  // Only listed items move the rail place. Other items leave it where it was, even if the rail
  // handler changed screen or space.
  if (item.listed) {
    // This is read after the rail handler ran, so it captures the place the shell moved to.
    railPlace.value = appShellContentPlaceNow(screen, space, currentKey, peopleKey, assistantKey)
  }
}

/** A space was picked; picking the open chat space with a menu again toggles its panel, anything else shows it. */
private fun spacePicked(
  space: MutableState<Space>,
  screen: MutableState<Screen>,
  panelVisible: MutableState<Boolean>,
  currentKey: MutableState<String?>,
  peopleKey: MutableState<String?>,
  assistantKey: MutableState<String?>,
  railPlace: MutableState<String>,
  s: Space,
) {
  // The panel toggles only when the same space with a menu is picked again while the chat screen
  // is showing. Any other pick, including the same space from another screen, always shows the
  // panel, so a hidden panel cannot stay hidden after switching.
  if (s.hasMenu && s == space.value && screen.value == Screen.Chat) {
    panelVisible.value = !panelVisible.value
  } else {
    panelVisible.value = true
  }
  // The panel flag is settled before the space is selected; the selection reads nothing from it.
  appShellContentSelectSpace(space, screen, s)
  // The rail place is computed after the selection, so it reflects the newly chosen space and
  // screen rather than the previous ones.
  railPlace.value = appShellContentPlaceNow(screen, space, currentKey, peopleKey, assistantKey)
}
