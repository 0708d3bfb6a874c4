/*
 * Holds an account id and an assistant key, and derives the account id from credentials through
 * Accounts.
 */
package com.zenmerex.desktop

import com.zenmerex.app.core.auth.Accounts
import com.zenmerex.app.core.auth.Credentials

data class FloatingCloudIdentity(
    val account: String,
    val assistantKey: String,
) {
    companion object {
        /**
         * Returns whatever Accounts.idOf gives for these credentials; being internal, it is
         * callable only within this module.
         */
        internal fun accountOf(credentials: Credentials): String = Accounts.idOf(credentials)
    }
}
