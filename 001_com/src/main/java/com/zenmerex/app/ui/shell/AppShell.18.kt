package com.zenmerex.app.ui.shell

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.auth.Servers
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ChatRegistry
import com.zenmerex.app.ui.readableWidth
import com.zenmerex.app.ui.sectionTransition
import com.zenmerex.app.ui.settings.SettingsScreen

// Composable bodies for the space root, the people list, the chatless page, the settings tab
// and the space page bar, with small helpers for the space page transition and key.
@Composable
private fun spaceRootBody(
    client: HappierClient, prefs: AppPrefs, registry: ChatRegistry, servers: Servers, wide: Boolean,
    tabsFollow: Boolean, railItem: RailItem, attention: Int, controllerSessionState: State<*>, screenState: MutableState<Screen>,
    spaceState: MutableState<*>, currentKeyState: MutableState<*>, chatOpenState: MutableState<*>, railPlaceState: MutableState<*>, askedHereState: MutableState<*>,
    paneAskState: MutableIntState, panelVisibleState: MutableState<*>, returns: SnapshotStateList<*>, peopleKeyState: MutableState<*>, assistantKeyState: MutableState<*>,
    settingsStartState: MutableState<String>, afterPick: () -> Unit,
) {
    // statusBarsPadding comes after readableWidth, so the status bar inset is applied inside the
    // width-limited area.
    Column(
        Modifier
            .fillMaxSize()
            .readableWidth()
            .statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // weight(1f) only works inside the ColumnScope, so this modifier has to be built here. The
        // chat content takes whatever height is left in the column.
        appShellContentChats(
            client, prefs, registry, servers, wide,
            tabsFollow, railItem, attention, controllerSessionState,
            screenState, spaceState, currentKeyState, chatOpenState, railPlaceState,
            askedHereState, paneAskState, panelVisibleState, returns,
            peopleKeyState, assistantKeyState, settingsStartState,
            Modifier
                .fillMaxWidth()
                .weight(1f), afterPick,
        )
    }
}

@Composable
private fun spaceRootPeople(
    client: HappierClient, sessionsState: State<*>, assistantSettingsState: State<*>, meState: State<*>, onInvite: () -> Unit,
    prefs: AppPrefs, tabsFollow: Boolean, assistantKeyState: MutableState<*>, screenState: MutableState<Screen>, spaceState: MutableState<*>,
    railPlaceState: MutableState<*>, askedHereState: MutableState<*>, paneAskState: MutableIntState, peopleKeyState: MutableState<*>, settingsStartState: MutableState<String>,
    returns: SnapshotStateList<*>, chatOpenState: MutableState<*>, currentKeyState: MutableState<*>,
) {
    // wide is always false here, so the people list uses its narrow layout even when spaceRootBody
    // is given wide = true.
    appShellContentPeopleList(
        client, sessionsState, assistantSettingsState, meState, onInvite,
        prefs, tabsFollow,
        assistantKeyState, screenState, spaceState,
        railPlaceState, askedHereState, paneAskState, peopleKeyState,
        settingsStartState, returns, chatOpenState, currentKeyState,
        Modifier
            .fillMaxSize()
            .readableWidth(), wide = false
    )
}

@Composable
private fun spaceRootChatless(
    marks: Map<*, *>, client: HappierClient, tabsFollow: Boolean, sectionStates: SaveableStateHolder, tabsState: MutableState<*>,
    paneStates: Set<*>, onLeave: () -> Unit, prefs: AppPrefs, sessionsState: State<*>, assistantSettingsState: State<*>,
    meState: State<*>, registry: ChatRegistry, memoryAskState: MutableState<*>, screenState: MutableState<Screen>, spaceState: MutableState<*>,
    panelVisibleState: MutableState<*>, returns: SnapshotStateList<*>, chatOpenState: MutableState<*>, currentKeyState: MutableState<*>, peopleKeyState: MutableState<*>,
    assistantKeyState: MutableState<*>, settingsStartState: MutableState<String>, filmToOpenState: MutableState<*>, gameToOpenState: MutableState<*>, railPlaceState: MutableState<*>,
    askedHereState: MutableState<*>, paneAskState: MutableIntState, plansRequestState: MutableState<*>, space: Space,
    onSettings: () -> Unit,
) {
    appShellContentChatlessPage(
        marks, client, tabsFollow, sectionStates, tabsState,
        paneStates, onLeave, prefs, sessionsState, assistantSettingsState,
        meState,
        registry, memoryAskState, screenState, spaceState, panelVisibleState,
        returns, chatOpenState, currentKeyState, peopleKeyState, assistantKeyState,
        settingsStartState, filmToOpenState, gameToOpenState, railPlaceState, askedHereState,
        paneAskState, plansRequestState, space, onSettings
    )
}

/**
 * Not composable, so it can run from a click callback outside composition.
 */
private fun settingsTabGoBack(
    screenState: MutableState<Screen>, settingsStartState: MutableState<String>, returns: SnapshotStateList<*>, sectionStates: SaveableStateHolder, onLeave: () -> Unit,
    tabsFollow: Boolean, spaceState: MutableState<*>, chatOpenState: MutableState<*>, currentKeyState: MutableState<*>, peopleKeyState: MutableState<*>,
    assistantKeyState: MutableState<*>, tabsState: MutableState<*>, paneStates: Set<*>,
) {
    appShellContentGoBack(
        returns, sectionStates, onLeave, tabsFollow, spaceState,
        screenState, chatOpenState, currentKeyState, peopleKeyState,
        assistantKeyState, settingsStartState,
        tabsState, paneStates
    ) {
        // Trailing block handed to appShellContentGoBack. It passes Screen.Chat with screenState,
        // then null with settingsStartState.
        appShellContentLambda11(screenState, Screen.Chat);
        appShellContentLambda49(settingsStartState, null)
    }
}

@Composable
private fun settingsTab(
    prefs: AppPrefs, client: HappierClient, tabsFollow: Boolean, sectionStates: SaveableStateHolder, tabsState: MutableState<*>,
    paneStates: Set<*>, onLeave: () -> Unit, onLogout: () -> Unit, historyAsksState: State<Int>, settingsAsksState: MutableIntState,
    screenState: MutableState<Screen>, settingsStartState: MutableState<String>, returns: SnapshotStateList<*>, spaceState: MutableState<*>, chatOpenState: MutableState<*>,
    currentKeyState: MutableState<*>, peopleKeyState: MutableState<*>, assistantKeyState: MutableState<*>,
) {
    // Whenever either value read from historyAsksState or settingsAsksState changes, everything
    // inside this key is thrown away and rebuilt, so SettingsScreen starts over and loses any
    // state it remembered.
    key(appShellContentLambda54(historyAsksState), appShellContentLambda116(settingsAsksState)) {
        // Only these five inputs rebuild the callback. The other holders are captured from the
        // first composition inside the current key, so passing a different holder object without
        // changing a key leaves the callback using the old one.
        val onBack = remember(tabsFollow, sectionStates, tabsState, paneStates, onLeave) {
            { settingsTabGoBack(
                screenState, settingsStartState, returns, sectionStates, onLeave,
                tabsFollow, spaceState, chatOpenState, currentKeyState,
                peopleKeyState, assistantKeyState, tabsState, paneStates
            ) }
        }
        // onBack is remembered, so SettingsScreen gets the same lambda instance on each
        // recomposition until a key changes.
        SettingsScreen(prefs, client, onBack, onLogout, appShellContentLambda48(settingsStartState), true)
    }
}

@Composable
private fun settingsTabSlot(settings: @Composable () -> Unit) = settings()

@Composable
private fun spacePageBar(tab: RootTab, onTab: (Space) -> Unit, marks: Map<*, *>) =
    SpacesBar(tab.space, onTab, marks = marks, settingsActive = tab.settings)

private fun spacePageTransition(scope: AnimatedContentTransitionScope<*>) =
    sectionTransition(scope)

/**
 * Every settings tab gets the same page key, whatever its space, so switching between settings
 * tabs is not treated as a page change. Other tabs are keyed by their space.
 */
private fun spacePageKey(tab: RootTab) = if (tab.settings) "settings" else tab.space
