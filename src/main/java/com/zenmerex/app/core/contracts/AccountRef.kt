/*
 * Identifies an account by id plus server reference; the private constructor leaves the two
 * factories as the only way to build one.
 */
package com.zenmerex.app.core.contracts

import com.zenmerex.app.core.auth.Accounts
import com.zenmerex.app.core.auth.Credentials
import com.zenmerex.app.core.auth.SavedAccount

/** Portable account identity. */
class AccountRef private constructor(
    val id: String,
    val server: ServerRef
) {
    override fun equals(other: Any?): Boolean =
        other is AccountRef && id == other.id && server == other.server

    /**
     * Mixes both fields that equals compares, so equal refs always hash alike.
     */
    override fun hashCode(): Int = 31 * id.hashCode() + server.hashCode()

    override fun toString(): String = "AccountRef($id, $server)"

    companion object {
        fun fromCredentials(credentials: Credentials): AccountRef =
            AccountRef(Accounts.idOf(credentials), ServerRef.fromUrl(credentials.serverUrl))

        fun fromAccount(account: SavedAccount): AccountRef {
            val ref = fromCredentials(account.credentials)
            // Throws IllegalArgumentException when the id derived from the account's credentials
            // differs from its stored id.
            require(ref.id == account.id) { "Account does not belong to its server" }
            return ref
        }
    }
}
