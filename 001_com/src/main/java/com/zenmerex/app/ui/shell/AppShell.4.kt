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

fun currentKey(currentKey: MutableState<String?>) = currentKey.value

private fun setCurrentKey(currentKey: MutableState<String?>, value: String?) {
    currentKey.value = value
}

private fun plansRequest(plansRequest: MutableState<PlanScheduleRequest?>): PlanScheduleRequest? = plansRequest.value

private fun setPlansRequest(plansRequest: MutableState<PlanScheduleRequest?>, value: PlanScheduleRequest?) {
    plansRequest.value = value
}

private fun filmToOpen(filmToOpen: MutableState<Pair<FilmLinks.Link, Long>?>) =
    filmToOpen.value

private fun setFilmToOpen(filmToOpen: MutableState<Pair<FilmLinks.Link, Long>?>,
                          value: Pair<FilmLinks.Link, Long>?) {
    filmToOpen.value = value
}

private fun assistantSettings(assistantSettings: State<kotlinx.serialization.json.JsonObject?>): kotlinx.serialization.json.JsonObject? = assistantSettings.value
/**
 * Typed Any?, so readers must check what is stored before using it.
 */
private fun shellShown(shellShown: MutableState<Any?>): Any? = shellShown.value

private fun setShellShown(shellShown: MutableState<Any?>, value: Any?) {
    shellShown.value = value
}

private fun settingsSection(settingsSection: MutableState<String?>): String? = settingsSection.value

private fun setSettingsSection(settingsSection: MutableState<String?>, value: String?) {
    settingsSection.value = value
}
