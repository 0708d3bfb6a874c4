/*
 * Applies the selected premium term to an account through the sync client: revoke, grant without
 * end, or grant until a set time.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.premium.Premium
import com.zenmerex.app.core.sync.HappierClient

/** Выдать, продлить или отнять премиум. */
private suspend fun applyPremiumGrant(
    client: HappierClient,
    a: Premium.Account,
    onClose: (Boolean) -> Unit,
    term: MutableState<Term>,
    badge: MutableState<String>,
    until: MutableState<Long>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        // Срок не шлется, пока выбрано «навсегда».
        when (term.value) {
            // None ignores the badge and until values.
            Term.None -> client.revokePremium(a.id)
            Term.Forever -> client.grantPremium(a.id, null, badge.value)
            Term.Until -> client.grantPremium(
                a.id,
                until.value,
                badge.value,
            )
        }
        // Runs only if the server call did not throw.
        onClose(true)
    } catch (e: Exception) {
        // The dialog stays open and shows the error text instead.
        error.value = ErrorText.of(e, "нет связи с сервером")
    } finally {
        // Busy is cleared after success and failure alike.
        busy.value = false
    }
}
