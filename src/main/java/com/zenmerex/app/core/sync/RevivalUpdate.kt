package com.zenmerex.app.core.sync

import com.zenmerex.app.core.people.People

/**
 * The account-settings write chat revival commits through: marks the session
 * as brought back up to `throughSeq`.
 */
internal class RevivalUpdate(private val client: HappierClient) {
    suspend operator fun invoke(id: String, throughSeq: Long) {
        // The change is applied as a function of the current settings, not a precomputed value.
        client.updateAccountSettings { People.withBroughtBack(it, id, throughSeq) }
    }
}
