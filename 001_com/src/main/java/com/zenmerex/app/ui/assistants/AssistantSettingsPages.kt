package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.zenmerex.app.core.assistants.AssistantMemory
import com.zenmerex.app.core.assistants.AssistantMemoryEngine
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.RemotePath
import com.zenmerex.app.core.sync.HappierClient

/**
 * Settings state for one assistant. Loads its CLAUDE.md, its memory fact count and its
 * schedule count in the background whenever the session, machine or memory dir changes.
 */
@Composable
fun rememberAssistantSettingsState(
    client: HappierClient,
    a: Assistants.Assistant,
): AssistantSettingsState {
    val sessions by client.sessions.collectAsState()
    val machines by client.machines.collectAsState()
    val session = sessions[a.session.id] ?: a.session
    val st = remember(a.session.id) { AssistantSettingsState(client, a) }
    val scope = rememberCoroutineScope()
    if (!st.isDraftReady) {
        // Bumping characterRound restarts the CLAUDE.md load below, since it is one of that
        // effect's keys.
        st.draft = CharacterDraft(client, scope, remember(st) { { st.characterRound += 1 } })
    }
    st.memory = rememberAssistantMemoryControls(client, a, session, st.restarting)
    // A machine not yet listed counts as offline.
    val online = machines[session.machineId]?.active ?: false
    val machineId = session.machineId
    val dir = session.path

    LaunchedEffect(a.session.id, st.characterRound, online) {
        // Clearing to null before the read lets the UI show a loading state on each reload instead
        // of the previous file's text.
        st.characterFile = null
        st.characterFile = if (machineId != null && dir != null && online) {
            runCatching {
                client.fsRead(machineId, RemotePath.join(dir, "CLAUDE.md")).decodeToString()
            }
        } else {
            // Offline or no machine or path gives a failure, not null, so this is never confused
            // with loading.
            Result.failure(IllegalStateException("offline"))
        }
    }

    val memoryDir = AssistantMemoryEngine.runningOf(session).dir
    LaunchedEffect(a.session.id, online, memoryDir) {
        if (machineId != null && dir != null && online) {
            // A failed count keeps the previous facts value.
            runCatching { AssistantMemory.count(client, machineId, dir, memoryDir) }
                .onSuccess { st.facts = it }
        }
    }

    LaunchedEffect(a.session.id) {
        runCatching { client.listAutomations().count { it.existingSessionId == a.session.id } }
            .onSuccess { st.schedules = it }
    }
    return st
}
