/*
 * Puts its message in ui.readersOf on each call, replacing whatever was stored there.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.People

private class PeopleChatShowReaders(
    private val ui: PeopleChatUi,
    private val m: People.Message,
) : () -> Unit {
    override fun invoke() {
        ui.readersOf = m
    }
}
