package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.AssistantEngine
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ChatController
import com.zenmerex.app.ui.chat.VoicePart

// Picks which settings page to draw for the chosen AssistantPage and passes it the
// live session, machine and account state.
@Composable
fun AssistantPageContent(
    client: HappierClient,
    a: Assistants.Assistant,
    prefs: AppPrefs,
    controller: ChatController?,
    page: AssistantPage,
    state: AssistantSettingsState,
    onPage: (AssistantPage) -> Unit = {},
) {
    // Each collected flow redraws the page when it changes.
    val sessions by client.sessions.collectAsState()
    val settingsState by client.accountSettings.collectAsState()
    val machines by client.machines.collectAsState()
    // Prefer the live session; fall back to the one the assistant was opened with.
    val session = sessions[a.session.id] ?: a.session
    // Until account settings arrive, keep the given assistant but swap in the live session, so
    // pages still see current session fields.
    val assistant = settingsState?.let { Assistants.of(session, it) } ?: a.copy(session = session)
    val machine = machines[session.machineId]
    // A machine absent from the live map counts as offline, the same as an inactive one.
    val online = machine?.active ?: false

    when (page) {
        AssistantPage.Main -> AssistantMain(
            client, assistant, prefs, controller, state, online, onPage
        )
        AssistantPage.Model -> ModelPage(client, assistant, controller)
        // Both this page and Schedules send the user on to the Sleep page through their callbacks.
        AssistantPage.Memory -> AssistantMemoryPage(
            client,
            assistant,
            session,
            state.memory,
            state.restarting,
            true,
            { onPage(AssistantPage.Sleep) },
            {},
        )
        AssistantPage.Voice -> VoicePage(assistant, prefs, controller, online) {
            onPage(AssistantPage.VoiceModel)
        }
        AssistantPage.VoiceModel -> VoiceDeeper(
            controller, online, VoicePart.Model, onVoices = { onPage(AssistantPage.VoicePick) }
        )
        AssistantPage.VoicePick -> VoiceDeeper(controller, online, VoicePart.Voices)
        AssistantPage.Schedules -> {
            // Schedules take the session itself, not the assistant built above.
            ScheduleContent(
                client,
                a = session,
                nowSec = null,
                goBack = {},
                embedded = true,
                editSchedule = { selectScheduleFrom(state, it) },
                openSchedules = { onPage(AssistantPage.Sleep) },
            )
        }
        AssistantPage.Rights -> RightsPage(client, assistant, online)
    AssistantPage.Groups -> TeamContextsSheet(client, assistant, embedded = true) {}
    AssistantPage.Notify -> NotifyPage(client, assistant)
    AssistantPage.Expert -> {
      // The context sheet appears only for agents listed in AssistantEngine.PROVIDERS; the refresh
      // journal below shows for every session.
      if (session.agent in AssistantEngine.PROVIDERS) {
        AssistantContextSheet(client, assistant, onBack = {}, embedded = true)
      }
      AssistantRefreshJournal(session)
    }
    AssistantPage.Sleep -> AssistantSleepGroups(client, assistant, online)
  }
}
