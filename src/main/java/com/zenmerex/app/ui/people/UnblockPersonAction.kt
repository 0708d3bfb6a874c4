/*
 * Asks the client to unblock the person with this id, suspending until done.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.sync.HappierClient

internal suspend fun unblockPersonAction(client: HappierClient, id: String) {
    client.unblockPerson(id)
}
