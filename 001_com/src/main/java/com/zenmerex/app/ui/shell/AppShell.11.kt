package com.zenmerex.app.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.auth.Servers
import com.zenmerex.app.core.inbox.InboxFailures
import com.zenmerex.app.core.inbox.InboxFeed
import com.zenmerex.app.core.inbox.InboxModel
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.resizeCursor
import com.zenmerex.app.ui.chat.ChatController
import com.zenmerex.app.ui.chat.ChatRegistry
import com.zenmerex.app.ui.chat.ChatWallpaper
import com.zenmerex.app.ui.GlassPanel
import com.zenmerex.app.ui.glassSource
import com.zenmerex.app.ui.update.UpdatePopup
import kotlinx.coroutines.flow.MutableStateFlow

// Full-screen shell content: wallpaper, rail, tab strip, pane grid, the optional
// side panel resize handle and the update popup.
@Composable
private fun shellContentBody(
  railItem: RailItem,
  attention: Int,
  wide: Boolean,
  tabsFollow: Boolean,
  marks: Map<ChatSpace, Int>,
  showSidePanel: Boolean,
  prefs: AppPrefs,
  shownWidth: Float,
  client: HappierClient,
  inboxModel: InboxModel,
  inboxTab: MutableState<InboxTab>,
  space: MutableState<ChatSpace>,
  screen: MutableState<String>,
  panelVisible: MutableState<Boolean>,
  railPlace: MutableState<ChatRailPlacement>,
  askedHere: MutableState<Boolean>,
  paneAsk: MutableIntState,
  returns: SnapshotStateList<ShellReturn>,
  chatOpen: MutableState<Boolean>,
  currentKey: MutableState<String?>,
  peopleKey: MutableState<Int>,
  assistantKey: MutableState<Int>,
  settingsStart: MutableState<String?>,
  settingsSection: MutableState<String>,
  registry: ChatRegistry,
  servers: Servers,
  controllerSession: State<Session?>,
  sessions: State<List<Session>>,
  assistantSettings: State<AssistantSettings?>,
  me: State<String?>,
  onInvite: () -> Unit,
  profileRequests: MutableStateFlow<Int>,
  inboxCount: Int,
  widest: Float,
  density: Density,
  inbox: ShellInbox,
  names: State<Map<String, String>>,
  tabs: MutableState<ChatTabs>,
  pasts: Map<String, MutableState<ChatNavStack>>,
  panes: ChatPanes,
  past: SnapshotStateList<ChatPaneState>,
  ahead: SnapshotStateList<ChatPaneState>,
  here: MutableState<ChatPaneState>,
  sectionStates: SaveableStateHolder,
  paneStates: Set<String>,
  controller: ChatController,
  onLeave: () -> Unit,
  inboxFeed: InboxFeed,
  inboxFailures: InboxFailures,
  plansRequest: MutableState<String?>,
  onLogout: () -> Unit,
  historyAsks: State<Int>,
  memoryAsk: MutableState<Int>,
  filmToOpen: MutableState<String?>,
  gameToOpen: MutableState<String?>,
  panelWidth: MutableState<Float>,
) {
  Box(Modifier.fillMaxSize()) {
    // matchParentSize ties the wallpaper to the outer Box, not to the inset-padded Row, so it
    // extends under the system bars and cutout. It is the first child, so it draws beneath
    // everything that follows.
    ChatWallpaper(modifier = Modifier.matchParentSize().glassSource(0f))
    Row(
      Modifier
        .fillMaxSize()
        .windowInsetsPadding(WindowInsets.systemBars.union(WindowInsets.displayCutout))
    ) {
      GlassPanel(Modifier.fillMaxHeight()) {
        ShellRail(
          railItem, attention, wide, tabsFollow, marks, showSidePanel, prefs, shownWidth, client, inboxModel,
          inboxTab, space, screen, panelVisible, railPlace, askedHere, paneAsk, returns, chatOpen, currentKey,
          peopleKey, assistantKey, settingsStart, settingsSection, registry, servers, controllerSession, sessions,
          assistantSettings, me, onInvite, profileRequests, inboxCount,
        )
      }
      VerticalDivider()
      // Weight 1f gives this Box all the width left after the rail and the divider. The rail is
      // sized by its own content.
      Box(
        Modifier.weight(1f).fillMaxHeight(),
        contentAlignment = Alignment.TopCenter,
      ) {
        Column(Modifier.fillMaxSize()) {
          // CompositionLocals can only be read during composition, so the tear-off handler is
          // taken here once and captured by both the tab strip and the pane grid callbacks below,
          // which run outside composition.
          val tearOff = LocalTearOffTab.current
          ChatTabStrip(
            tabs.value,
            inbox,
            { key -> tabLabel(sessions, assistantSettings, me, names, key) },
            { index ->
              selectTab(
                tabs, pasts, past, ahead, inbox, railPlace, settingsStart, screen, space, askedHere, paneAsk,
                peopleKey, assistantKey, client, sessions, assistantSettings, me, currentKey, chatOpen, here, index,
              )
            },
            { index ->
              closeTab(
                pasts, past, ahead, inbox, tabs, space, railPlace, settingsStart, screen, askedHere, paneAsk,
                peopleKey, assistantKey, client, sessions, assistantSettings, me, currentKey, chatOpen, here, index,
              )
            },
            {
              newTab(
                space, tabs, pasts, past, ahead, inbox, railPlace, settingsStart, screen, askedHere, paneAsk,
                peopleKey, assistantKey, client, sessions, assistantSettings, me, currentKey, chatOpen, here,
              )
            },
            { index, key ->
              openInTab(
                space, tabs, pasts, past, ahead, inbox, railPlace, settingsStart, screen, askedHere, paneAsk,
                peopleKey, assistantKey, client, sessions, assistantSettings, me, currentKey, chatOpen, here,
                index, key,
              )
            },
            { tab, index, after ->
              moveTab(
                tabs, pasts, past, ahead, inbox, railPlace, settingsStart, screen, space, askedHere, paneAsk,
                peopleKey, assistantKey, client, sessions, assistantSettings, me, currentKey, chatOpen, here,
                tab, index, after,
              )
            },
            { index ->
              closeOtherTabs(
                pasts, past, ahead, inbox, tabs, space, railPlace, settingsStart, screen, askedHere, paneAsk,
                peopleKey, assistantKey, client, sessions, assistantSettings, me, currentKey, chatOpen, here, index,
              )
            },
            { tab ->
              tearOffTab(
                tearOff, pasts, past, ahead, inbox, tabs, space, railPlace, settingsStart, screen, askedHere,
                paneAsk, peopleKey, assistantKey, client, sessions, assistantSettings, me, currentKey, chatOpen,
                here, tab,
              )
            },
            { key, index ->
              openKeyInTab(
                tabs, pasts, past, ahead, inbox, railPlace, settingsStart, screen, space, askedHere, paneAsk,
                peopleKey, assistantKey, client, sessions, assistantSettings, me, currentKey, chatOpen, here,
                key, index,
              )
            },
            Modifier
              .fillMaxWidth()
              .background(MaterialTheme.colorScheme.surfaceContainerLow)
              .padding(horizontal = 6.dp, vertical = 4.dp),
          )
          val tabId = tabs.value.activeTab.id
          // Each tab keeps its own pane grid state
          key(tabId) {
            // Weight 1f lets the grid fill the height below the tab strip. Each leaf the grid lays
            // out is drawn by ShellPane with that leaf and the current tabId.
            PaneGrid(
              panes,
              { paneId ->
                focusPane(
                  tabs, railPlace, settingsStart, screen, space, askedHere, paneAsk, peopleKey, assistantKey,
                  client, sessions, assistantSettings, me, currentKey, chatOpen, paneId,
                )
              },
              { splitId, index, fraction -> resizeSplit(tabs, splitId, index, fraction) },
              { paneId, side, key ->
                splitPane(
                  tabs, railPlace, settingsStart, screen, space, askedHere, paneAsk, peopleKey, assistantKey,
                  client, sessions, assistantSettings, me, currentKey, chatOpen, paneId, side, key,
                )
              },
              { paneId ->
                closePane(
                  tabs, railPlace, settingsStart, screen, space, askedHere, paneAsk, peopleKey, assistantKey,
                  client, sessions, assistantSettings, me, currentKey, chatOpen, paneId,
                )
              },
              Modifier.fillMaxWidth().weight(1f),
              PaneMoves(
                { from, to, side ->
                  movePane(
                    tabs, pasts, past, ahead, inbox, railPlace, settingsStart, screen, space, askedHere, paneAsk,
                    peopleKey, assistantKey, client, sessions, assistantSettings, me, currentKey, chatOpen, here,
                    from, to, side,
                  )
                },
                { leaf ->
                  paneToTab(
                    tabId, tabs, space, pasts, past, ahead, inbox, railPlace, settingsStart, screen, askedHere,
                    paneAsk, peopleKey, assistantKey, client, sessions, assistantSettings, me, currentKey,
                    chatOpen, here, leaf,
                  )
                },
                { leaf, done -> tearOffPane(tearOff, leaf, done) },
                { dragged -> canDropTab(inbox, panes, tabs, dragged) },
                { dragged, paneId, side ->
                  dropTabOnPane(
                    inbox, tabs, pasts, past, ahead, railPlace, settingsStart, screen, space, askedHere, paneAsk,
                    peopleKey, assistantKey, client, sessions, assistantSettings, me, currentKey, chatOpen, here,
                    dragged, paneId, side,
                  )
                },
              ),
            ) { leaf ->
              ShellPane(
                tabId, sessions, client, assistantSettings, me, peopleKey, assistantKey, sectionStates, paneStates,
                prefs, controller, tabs, tabsFollow, onLeave, screen, settingsStart, returns, space, chatOpen,
                currentKey, inboxFeed, inboxModel, inboxFailures, inboxTab, registry, railPlace, askedHere,
                paneAsk, plansRequest, settingsSection, onLogout, historyAsks, marks, memoryAsk, panelVisible,
                filmToOpen, gameToOpen, profileRequests, leaf,
              )
            }
          }
        }
        // The handle is the last child of the content Box, so it draws over the left edge of the
        // pane grid and gets pointer input there before the panes do. The extra pointerInput is
        // keyed on Unit, so its block is not restarted on recomposition. It keeps the prefs and
        // panelWidth it first saw. Drag deltas change panelWidth on every frame, bounded by widest
        // and converted with density. The width is written to prefs only once, when the drag
        // stops.
        if (showSidePanel) {
          // Drag handle for resizing the side panel
          Box(
            Modifier
              .align(Alignment.CenterStart)
              .fillMaxHeight()
              .width(6.dp)
              .resizeCursor()
              .pointerInput(Unit) { panelWidthGestures(prefs, panelWidth) }
              .draggable(
                rememberDraggableState { delta -> dragPanelWidth(widest, density, panelWidth, delta) },
                Orientation.Horizontal,
                onDragStopped = { savePanelWidth(prefs, panelWidth) },
              )
              .semantics { panelHandleSemantics() }
          )
        }
      }
    }
    // The popup sits outside the inset-padded Row. Its 12dp start and 112dp bottom offsets are
    // therefore measured from the screen edge, not from the safe area. As the last child of the
    // outer Box, it draws above the wallpaper and the whole Row.
    UpdatePopup(
      Modifier
        .align(Alignment.BottomStart)
        .padding(start = 12.dp, bottom = 112.dp)
    )
  }
}
