package com.zenmerex.app.ui.settings

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.accounts.AccountsStore
import com.zenmerex.app.core.net.ErrorText

/** Обновляет аккаунты: текст ошибки (или null при успехе) пишет в [error], затем снимает [busy]. */
internal suspend fun autoSwitchRefresh(
    store: AccountsStore,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    val result = runCatching { store.refresh() }
    // Set on both outcomes, so a success clears the error left by an earlier refresh.
    error.value = result.exceptionOrNull()?.let { ErrorText.of(it) }
    busy.value = false
}
