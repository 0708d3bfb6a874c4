package com.zenmerex.app.ui.shell

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.plans.AssistantPlans
import com.zenmerex.app.core.plans.SchedulePlans
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.plans.PlanScheduleRequest

/**
 * Opens the plans page for an automation: when it is found among the client's automations
 * its layer is worked out from the assistants at hand, otherwise (or when the list fails
 * to load) all plans are shown.
 */
internal fun openAutomationPlans(
    client: HappierClient,
    sessions: State<Map<String, SessionInfo>>,
    plansRequest: MutableState<PlanScheduleRequest>,
    space: MutableState<Space>,
    screen: MutableState<Screen>,
    returns: SnapshotStateList<Return>,
    chatOpen: MutableState<Boolean>,
    currentKey: MutableState<String>,
    peopleKey: MutableState<String>,
    assistantKey: MutableState<String>,
    settingsStart: MutableState<String>,
    tabsFollow: Boolean,
): suspend (String) -> Unit = { id ->
    val automation = runCatching { client.listAutomations() }
        .getOrDefault(emptyList())
        .firstOrNull { it.id == id }
    val request = if (automation != null) {
        // Assistants are only listed when the automation is found, so an unknown id or a failed
        // listing skips this work.
        val assistants = Assistants.list(sessions.value.values, client.accountSettings.value)
        // The layer is worked out from the current sessions and account settings each time the
        // page is opened.
        PlanScheduleRequest(SchedulePlans.layer(automation, assistants, sessions.value), automation.id)
    } else {
        // With no match, the request carries no automation id and falls back to the All layer.
        PlanScheduleRequest(AssistantPlans.Layer.All)
    }
    jump(
        returns,
        space,
        screen,
        chatOpen,
        currentKey,
        peopleKey,
        assistantKey,
        settingsStart,
        tabsFollow,
    ) {
        // The request is built before jump, so the suspending listing finishes before any
        // navigation state changes.
        showPlans(plansRequest, space, screen, request)
    }
}
