package com.zenmerex.app.ui.shell

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.movies.FilmLinks
import com.zenmerex.app.core.people.People
import com.zenmerex.app.ui.chat.ChatWallpaper
import com.zenmerex.app.ui.chat.DayPill
import com.zenmerex.app.ui.localShellWallpaper
import com.zenmerex.app.ui.plans.PlanScheduleRequest

/**
 * Pure delegation to Assistants.isWork, so the shell and Assistants always agree on what counts as
 * a work session.
 */
fun isWork(s: SessionInfo): Boolean = Assistants.isWork(s)

// Centered prompt shown on the people screen; draws its own wallpaper unless the shell already does.
@Composable
private fun PeoplePlaceholder() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Skipped when the shell already paints a wallpaper, so it is never drawn twice.
        // matchParentSize takes the Box's size without setting it, and drawing it first keeps the
        // pill on top.
        if (!localShellWallpaper.current) ChatWallpaper(modifier = Modifier.matchParentSize())
        DayPill("Выберите, кому хотели бы написать")
    }
}

// Accessors for the shell's delegated state.
fun panelWidth(panelWidth: MutableState<Dp>) = panelWidth.value
/**
 * Writing value notifies every composition that read this state, so the next frame redraws the
 * panel.
 */
fun setPanelWidth(panelWidth: MutableState<Dp>, value: Dp) { panelWidth.value = value }
fun panelVisible(panelVisible: MutableState<Boolean>) = panelVisible.value
fun setPanelVisible(panelVisible: MutableState<Boolean>, value: Boolean) { panelVisible.value = value }

private fun laidOutSize(laidOut: MutableState<IntSize>): IntSize = laidOut.value

/**
 * These accessors are private to this file, so only the shell reads or writes laid-out size, tab,
 * screen and the other state below.
 */
private fun setLaidOutSize(laidOut: MutableState<IntSize>, value: IntSize) {
    laidOut.value = value
}

/**
 * A read-only State with no matching setter here; the list can only be changed through the object
 * that supplied it.
 */
private fun incomingShares(incomingShares: State<List<IncomingShare>>): List<IncomingShare> = incomingShares.value

private fun growToTab(growTo: MutableState<RootTab?>): RootTab? = growTo.value

private fun setGrowToTab(growTo: MutableState<RootTab?>, value: RootTab?) {
    growTo.value = value
}

fun currentKey(currentKey: MutableState<String?>) = currentKey.value

private fun setCurrentKey(currentKey: MutableState<String?>, value: String?) {
    currentKey.value = value
}

private fun screen(screen: MutableState<Screen>): Screen = screen.value

private fun setScreen(screen: MutableState<Screen>, value: Screen) {
    screen.value = value
}

private fun plansRequest(plansRequest: MutableState<PlanScheduleRequest?>): PlanScheduleRequest? = plansRequest.value

private fun setPlansRequest(plansRequest: MutableState<PlanScheduleRequest?>, value: PlanScheduleRequest?) {
    plansRequest.value = value
}

/**
 * The Long travels with the key, so two requests for the same game still differ when their Long
 * values differ.
 */
private fun gameToOpen(gameToOpen: MutableState<Pair<String, Long>?>): Pair<String, Long>? = gameToOpen.value

private fun setGameToOpen(gameToOpen: MutableState<Pair<String, Long>?>, value: Pair<String, Long>?) {
    gameToOpen.value = value
}

private fun filmToOpen(filmToOpen: MutableState<Pair<FilmLinks.Link, Long>?>) =
    filmToOpen.value

private fun setFilmToOpen(filmToOpen: MutableState<Pair<FilmLinks.Link, Long>?>,
                          value: Pair<FilmLinks.Link, Long>?) {
    filmToOpen.value = value
}

private fun sessions(sessions: State<Map<String, SessionInfo>>): Map<String, SessionInfo> = sessions.value

private fun assistantSettings(assistantSettings: State<kotlinx.serialization.json.JsonObject?>): kotlinx.serialization.json.JsonObject? = assistantSettings.value
private fun me(me: State<People.Profile?>): People.Profile? = me.value

private fun names(names: State<Map<String, String>>): Map<String, String> = names.value

private fun space(space: MutableState<Space>): Space = space.value

private fun setSpace(space: MutableState<Space>, value: Space) {
    space.value = value
}

private fun chatOpen(chatOpen: MutableState<Boolean>): Boolean = chatOpen.value

private fun setChatOpen(chatOpen: MutableState<Boolean>, value: Boolean) {
    chatOpen.value = value
}

/**
 * Typed Any?, so readers must check what is stored before using it.
 */
private fun shellShown(shellShown: MutableState<Any?>): Any? = shellShown.value

private fun setShellShown(shellShown: MutableState<Any?>, value: Any?) {
    shellShown.value = value
}

private fun peopleKey(peopleKey: MutableState<String?>): String? = peopleKey.value

private fun setPeopleKey(peopleKey: MutableState<String?>, value: String?) {
    peopleKey.value = value
}

private fun assistantKey(assistantKey: MutableState<String?>): String? = assistantKey.value

private fun setAssistantKey(assistantKey: MutableState<String?>, value: String?) {
    assistantKey.value = value
}

private fun fromMenu(fromMenu: MutableState<Boolean>): Boolean = fromMenu.value

/**
 * The setter is public but the getter is private, so other files can set this flag but not read it
 * through these accessors.
 */
fun setFromMenu(fromMenu: MutableState<Boolean>, value: Boolean) {
    fromMenu.value = value
}

private fun settingsStart(settingsStart: MutableState<String?>): String? = settingsStart.value

fun setSettingsStart(settingsStart: MutableState<String?>, value: String?) {
    settingsStart.value = value
}

private fun settingsSection(settingsSection: MutableState<String?>): String? = settingsSection.value

private fun setSettingsSection(settingsSection: MutableState<String?>, value: String?) {
    settingsSection.value = value
}
