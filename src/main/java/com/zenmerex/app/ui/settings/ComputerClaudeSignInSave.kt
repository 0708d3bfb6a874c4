package com.zenmerex.app.ui.settings

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.accounts.AccountService
import com.zenmerex.app.core.accounts.AccountsStore
import com.zenmerex.app.core.accounts.ConnectedAccount
import com.zenmerex.app.core.net.ErrorText
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Сохраняет аккаунт подписки Claude, в который вошли через компьютер, вместе с
 * именем из поля и флагом «Только наблюдать». Сохранение не прерывается отменой:
 * вход уже состоялся. Удачный аккаунт уходит в [onAdded], ошибка — текстом в
 * [saved]; в конце [saving] сбрасывается.
 */
suspend fun saveComputerClaudeSignIn(
    onAdded: (ConnectedAccount) -> Unit,
    store: AccountsStore,
    profileId: String,
    label: () -> String,
    watchOnly: () -> Boolean,
    reconnect: ConnectedAccount?,
    saved: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    // Runs without cancellation because the sign-in has already happened, so leaving the screen
    // must not drop the save halfway.
    withContext(NonCancellable) {
        // runCatching turns a failure into the message below instead of throwing, so onAdded is
        // skipped and the flag still resets.
        val seeded = runCatching {
            store.adoptSignedIn(
                AccountService.claudeSubscription, profileId, label(), watchOnly(), reconnect,
            )
        }
        seeded.getOrNull()?.let(onAdded)
        seeded.exceptionOrNull()?.let { cfg ->
            saved.value =
                "Вход сохранён, но имя и «Только наблюдать» — нет: ${ErrorText.of(cfg)}. " +
                    "Задайте их в карточке аккаунта."
        }
    }
    // Reached after success and failure alike.
    saving.value = false
}
