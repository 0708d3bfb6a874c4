package com.zenmerex.app.ui.settings

import androidx.compose.runtime.Composable
import com.zenmerex.app.core.accounts.AccountChoices
import com.zenmerex.app.core.accounts.ConnectedAccounts

/**
 * Состояние выбора аккаунта.
 */
class AccountChoiceState(
    /** Все добавленные аккаунты. */
    val items: List<AccountChoices.Item>,
    /** Какой показываем сейчас. */
    val shown: ConnectedAccounts.Choice,
    /** Показать конкретную анкету из списка. */
    val pick: (ConnectedAccounts.Choice) -> Unit,
    /** Добавить ещё аккаунт. */
    val add: () -> Unit,
    /** Шторки экрана. */
    val Sheets: @Composable () -> Unit
)
