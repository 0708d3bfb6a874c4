package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.accounts.ConnectedAccounts

/**
 * Запрос на смену аккаунта, ждущий подтверждения.
 */
data class AccountSwitchAsk(
    val agentId: String,
    val from: ConnectedAccounts.Choice,
    val to: ConnectedAccounts.Choice,
    val continueAfter: Boolean,
)
