/*
 * Turns the accounts connected for one agent kind into picker options, and draws nothing when
 * there are none. The first option is always Native, and each connected account follows as a
 * Profile choice built from its service and profile id. current marks the selected option, and the
 * picked Choice goes out through onChange.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.zenmerex.app.core.accounts.AccountsStore
import com.zenmerex.app.core.accounts.ConnectedAccounts
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.Option
import com.zenmerex.app.ui.PickerRow

/**
 * Which account agent [kind] runs on: the sign-in on the computer itself, or one of the accounts
 * connected for it. Nothing is shown while no account is connected for the agent.
 */
@Composable
fun AccountChoiceRow(
    accounts: AccountsStore,
    kind: String,
    current: ConnectedAccounts.Choice,
    client: HappierClient,
    machineId: String?,
    onChange: (ConnectedAccounts.Choice) -> Unit,
) {
    val state by accounts.state.collectAsState()
    val mine = state.forAgent(kind)
    if (mine.isEmpty()) return
    // Each account's label falls back from label to email to profileId. Its subtitle is the email
    // for a usable account and a sign-in-again note otherwise.
    val options = listOf(Option<ConnectedAccounts.Choice>(ConnectedAccounts.Choice.Native, "Вход на компьютере")) +
        mine.map { a ->
            Option<ConnectedAccounts.Choice>(
                ConnectedAccounts.Choice.Profile(a.service, a.profileId), a.label ?: a.email ?: a.profileId,
                if (a.usable) a.email else "нужно войти заново",
            )
        }
    PickerRow("Аккаунт", options, current) { onChange(it) }
}
