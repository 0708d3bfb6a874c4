package com.zenmerex.app.ui.people

import com.zenmerex.app.core.model.Reaction

/**
 * "See who reacted…"
 */
private class ReactorsAction(
    private val ui: PeopleChatUi,
    private val it: List<Reaction>,
) : () -> Unit {
    /**
     * Records a fixed reaction list in the UI state's reactorsOf field.
     */
    override fun invoke() {
        ui.reactorsOf = it
    }
}
