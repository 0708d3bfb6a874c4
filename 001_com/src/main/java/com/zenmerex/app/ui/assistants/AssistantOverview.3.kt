package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.zenmerex.app.core.accounts.AccountChoices
import com.zenmerex.app.core.assistants.AssistantContext
import com.zenmerex.app.core.assistants.AssistantEngine
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.ContextRefresh
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.ChatNormalizer
import com.zenmerex.app.core.model.findModel
import com.zenmerex.app.core.model.modelName
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.notify.NotifyPolicy
import com.zenmerex.app.ui.chat.ChatNotify
import com.zenmerex.app.ui.chat.permissionTitle
import com.zenmerex.app.ui.NavRow

/**
 * What a page shows as its current value; a page without an entry shows no value.
 *
 * The Expert row reads the context fill of THE ASSISTANT'S OWN chat — not of whatever the last
 * session happens to be.
 */
@Composable
fun assistantPageValues(
    client: HappierClient, a: Assistants.Assistant, state: AssistantSettingsState,
): Map<AssistantPage, String> {
    val sessions by client.sessions.collectAsState()
    val settings by client.accountSettings.collectAsState()
    val usage by client.usage.collectAsState()

    // Prefer the live session from the client so edits show at once; the assistant's own snapshot
    // is used only when the session is not in the map yet.
    val s = sessions[a.session.id] ?: a.session
    val engine = AssistantEngine.current(s)
    // With no model id the agent kind's title stands in; with no engine there is no model part.
    val model = engine?.let { if (it.modelId == null) AgentKind.of(it.agentId)?.title else modelName(s.models, it.modelId) }
    // Reading the usage state makes the plan title follow usage updates.
    val plan = usage.let { AccountChoices.planTitle(client.usageFor(s)?.plan) }
    val groupsCount = remember(settings, sessions) { teamGroupsOf(settings, sessions.values, a).size }

    val transcript by client.transcript(s.id).collectAsState()
    val since = ContextRefresh.measureSince(s)
    val context = remember(transcript.rows, s.models, s.agent, since) {
        // Only rows since the last refresh point count. When the transcript gives no window, the
        // applied model's window is used, else the current model's.
        ChatNormalizer.contextOf(transcript.rows.values.toList(), s.agent, since)
            ?.let { AssistantContext.rowText(it.tokens, it.window ?: findModel(s.models, s.appliedModelId ?: s.currentModelId)?.contextWindow) }
    }

    return buildMap {
        // For example, plan "Pro" and model "X" give "Pro · X". With both null the empty string is
        // dropped, so the page shows no value.
        listOfNotNull(plan, model).joinToString(" · ").ifEmpty { null }?.let { put(AssistantPage.Model, it) }
        // A count of zero, like a null, leaves the page without a value.
        state.schedules?.takeIf { it > 0 }?.let { put(AssistantPage.Schedules, it.toString()) }
        put(AssistantPage.Rights, permissionTitle(s.permissionMode))
        if (groupsCount > 0) put(AssistantPage.Groups, groupsCount.toString())
        put(AssistantPage.Notify, ChatNotify.title(NotifyPolicy.of(settings).chats[s.id]))
        context?.let { put(AssistantPage.Expert, it) }
    }
}

@Composable
private fun ColumnScope.overviewNavRows(values: Map<AssistantPage, String?>, onPage: (AssistantPage) -> Unit) {
    // This list sets the order of the rows.
    listOf(
        AssistantPage.Model,
        AssistantPage.Schedules,
        AssistantPage.Rights,
        AssistantPage.Groups,
        AssistantPage.Notify,
    ).forEach { page ->
        NavRow(page.title, icon = page.icon, value = values[page], hue = page.hue) { onPage(page) }
    }
}
