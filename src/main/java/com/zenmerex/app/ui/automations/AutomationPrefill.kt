package com.zenmerex.app.ui.automations

import com.zenmerex.app.core.model.AgentKind

/** Что предзаполнить в новой автоматизации. */
data class AutomationPrefill(
    val name: String = "",
    val prompt: String = "",
    val targetSessionId: String? = null,
    val machineId: String? = null,
    val directory: String? = null,
    val agent: AgentKind? = null,
)
