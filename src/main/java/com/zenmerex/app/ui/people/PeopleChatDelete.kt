/*
 * Stores its message in ui.deleting on each call, replacing any message stored there before.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.People

private class PeopleChatDelete(
    private val ui: PeopleChatUi,
    private val m: People.Message,
) : () -> Unit {
    override fun invoke() {
        ui.deleting = m
    }
}
