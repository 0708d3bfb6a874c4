package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.AssistantSandbox
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hint
import com.zenmerex.app.ui.common.Notice
import kotlinx.serialization.json.JsonObject

// Draws the body for the selected rights destination.
@Composable
private fun RightsPageBody(destination: RightsDestination, places: List<RightsPlace>, assistantKey: String, cage: AssistantSandboxState?, online: Boolean, navigation: RightsNavigation, pathOpen: MutableState<Boolean>, client: HappierClient, session: SessionInfo, issues: List<RightsIssue>, detail: MutableState<RightsIssue?>, host: String, mode: Assistants.AnswerMode, place: RightsPlace?, assistant: Assistants.Assistant, provider: Boolean, settings: State<JsonObject>) {
    androidx.compose.foundation.layout.Column(verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(14.dp)) {
        when (destination) {
            RightsDestination.Home -> {
                Group { homeContent(provider, online, cage, issues, host, navigation, this); }
                // Places are editable only while the cage reports it is on and the computer is
                // online. The callbacks are remembered per navigation and pathOpen, so they keep
                // the same instance across recompositions.
                RightsPlaces(places, assistantKey, settings.value, cage?.status?.on == true && online, remember(navigation) { { place -> openPlace(navigation, place) } }, remember(pathOpen) { { pathOpen.value = true } })
                Group(title = "Когда спрашивает") { whenAskedContent(session, navigation, mode, this); }
            }
            RightsDestination.Cage -> {
                if (!online) {
                    Notice("Компьютер ассистента не в сети.")
                }
                cage?.let { current ->
                    current.status?.let { Hint(AssistantSandbox.caption(it)) }
                    // This hint appears only when no status arrived, no check is still running and
                    // the computer is online.
                    if (current.status == null && !current.checking && online) {
                        Hint("Компьютер не сообщил состояние клетки.")
                    }
                    AssistantSandboxExtras(client, session, current, floating = false)
                    Group { cageContent(current, online, this); }
                }
            }
            RightsDestination.Attention -> {
                RightsAttention(issues, places, cage, remember(detail) { { issue -> selectIssue(detail, issue) } })
            }
            RightsDestination.Questions -> {
                RightsQuestions(client, session, host, mode, assistantKey, caged = cage?.status?.ownChatCaged == true)
            }
            is RightsDestination.Place -> {
                val selected = place
                // A null place means the destination points at a place that is no longer listed.
                if (selected == null) {
                    Notice("Это место больше недоступно.")
                } else key(selected.id) {
                    // Places without an id are listed only when the assistant's own chat is caged.
                    val visiblePlaces = places.filter { item -> item.id != null || cage?.status?.ownChatCaged == true }
                    RightsPlacePage(client, assistant, selected, visiblePlaces, cage, issues, destination.issue)
                }
            }
        }
    }
}

/**
 * The selected issue is cleared before moving on, so it is no longer set when the next action
 * runs.
 */
private fun closeDetailThenModel(onModel: () -> Unit, detail: MutableState<RightsIssue?>) {
    detail.value = null
    onModel()
}

private fun closeDetailThenOpenCage(navigation: RightsNavigation, detail: MutableState<RightsIssue?>) { detail.value = null; navigation.open(RightsDestination.Cage) }

private fun closeDetailThenOpenPlace(navigation: RightsNavigation, target: RightsPlace, issue: RightsIssue, detail: MutableState<RightsIssue?>) { detail.value = null; navigation.open(RightsDestination.Place(target.id, issue)) }
