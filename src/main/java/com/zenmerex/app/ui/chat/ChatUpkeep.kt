package com.zenmerex.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.AgentTools

// Why the chat should be restarted, which agent update is offered, and how to start that update.
internal class ChatUpkeep(
    val restartReason: String?,
    val agentUpdate: String?,
    val updating: Boolean,
    val update: () -> Unit,
)

@Composable
internal fun rememberChatUpkeep(controller: ChatController, session: SessionInfo): ChatUpkeep {
    val nodeBuilds by controller.nodeBuilds.collectAsState()
    val agentCli by controller.agentCli.collectAsState()
    val updatingAgent by controller.agentCliUpdating.collectAsState()
    val restartAsked by controller.restartSuggested.collectAsState()
    val settings by controller.accountSettings.collectAsState()
    /**
     * Keyed as "machineId|agentId"; null when the session lacks either.
     */
    val cli = session.machineId?.let { machineId ->
        session.agent?.let { agentCli["$machineId|${it.id}"] }
    }
    val toolTitle = session.agent?.let { agent ->
        AgentTools.all.firstOrNull { it.id == agent.id }?.title
    }
    // The build the computer is on. Compared against the session's runner build below.
    val machineBuild = session.machineId?.let { nodeBuilds[it] }
    /**
     * Inactive sessions never show a restart reason, even when builds differ.
     */
    val restartReason = when {
        !session.active -> null
        // Only the session whose id the controller marked gets this message.
        restartAsked == session.id ->
            "${toolTitle ?: "Агент"} на компьютере обновлён — новая версия заработает в чате после перезапуска"
        // The chat runs on a different build than the computer has; only a restart picks it up.
        session.runnerBuild != null &&
            machineBuild != null &&
            session.runnerBuild != machineBuild ->
            "Чат идёт на прежней версии ZenmeRex (${session.runnerBuild}), а на компьютере уже $machineBuild: новых моделей и исправлений в нём не будет до перезапуска"
        else -> null
    }
    /**
     * With no agent on the session, no update is offered.
     */
    val agentUpdate = session.agent?.let { agent ->
        controller.agentCliUpdate(
            agent,
            cli,
            toolTitle ?: "Агент",
            settings,
        )
    }
    /**
     * The update action does nothing unless the session has both an agent and a machine.
     */
    return ChatUpkeep(restartReason, agentUpdate, updatingAgent, {
        val agent = session.agent ?: return@ChatUpkeep
        val machineId = session.machineId ?: return@ChatUpkeep
        controller.updateAgentCli(agent, machineId)
    })
}
