/*
 * Stores the given reaction list in ui.reactorsOf on each call, replacing the previous value.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.model.Reaction

private class PeopleChatShowReactors(
    private val ui: PeopleChatUi,
    private val list: List<Reaction>,
) : () -> Unit {
    override fun invoke() {
        ui.reactorsOf = list
    }
}
