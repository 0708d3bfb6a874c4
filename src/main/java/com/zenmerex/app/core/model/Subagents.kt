/*
 * Subagent setting constants, plus checks for agent support, enablement in session metadata, and
 * visibility.
 */
package com.zenmerex.app.core.model

import kotlinx.serialization.json.JsonElement

object Subagents {
    const val META = "homeagentSubagentsV1"
    const val ENV = "ZENMEREX_SUBAGENTS"
    const val TITLE = "Помощники"
    const val SUBTITLE = "Агент запускает помощников и других агентов с теми же правами. Каждый тратит лимит как отдельный агент"

    fun supported(agent: AgentKind?) = agent == AgentKind.claude || agent == AgentKind.codex

    fun allowed(session: SessionInfo?): Boolean =
        session?.let { (it.metadata as JsonElement?).get(META).get("allowed") }.getBool() == true

    /**
     * Work chats show it for any agent, even an unsupported or null one.
     */
    fun shown(agent: AgentKind?, workChat: Boolean): Boolean = workChat || supported(agent)

    /**
     * Codex gets the base text plus a note that the change applies from the next chat launch.
     */
    fun subtitle(agent: AgentKind?): String = if (agent == AgentKind.codex)
        "Агент запускает помощников и других агентов с теми же правами. Каждый тратит лимит как отдельный агент. У Codex меняется со следующего запуска чата"
    else SUBTITLE
}
