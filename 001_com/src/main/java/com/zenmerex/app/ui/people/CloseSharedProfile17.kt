/*
 * Callback that passes its captured ui and mediaUi to closeSharedProfile on each call.
 */
package com.zenmerex.app.ui.people

private class CloseSharedProfile17(
    private val ui: PeopleChatUi,
    private val mediaUi: PeopleChatMediaUi,
) : (() -> Unit) {
    override fun invoke() = closeSharedProfile(ui, mediaUi)
}
