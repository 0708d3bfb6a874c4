package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.accounts.ConnectedAccounts
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.neural.ProviderSelection

/**
 * Settings chosen for launching an agent: the agent, where it runs, the
 * model / effort / permission settings and the subagent toggle.
 */
data class LaunchConfig(
    val agent: AgentKind,
    val machineId: String?,
    val directory: String?,
    val modelId: String?,
    val effort: String?,
    val permissionMode: String,
    val planMode: Boolean = false,
    val account: ConnectedAccounts.Choice? = null,
    val subagents: Boolean = false,
    val writeAsMe: Boolean = false,
    /**
     * The provider override to bind for this session, or null for none.
     */
    val provider: ProviderSelection? = null,
)
