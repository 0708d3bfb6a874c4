/*
 * Starts a selection that holds only this message's id, replacing any earlier selection.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.People

private class PeopleChatSelect(
    private val ui: PeopleChatUi,
    private val m: People.Message,
) : () -> Unit {
    override fun invoke() {
        ui.selecting = setOf(m.id)
    }
}
