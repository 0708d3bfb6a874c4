/*
 * Binds closeSharedProfile to fixed chat and media UI as a no-argument callback.
 */
package com.zenmerex.app.ui.people

internal class CloseSharedProfileAction19(
    private val ui: PeopleChatUi,
    private val mediaUi: PeopleChatMediaUi,
) : () -> Unit {
    override fun invoke() = closeSharedProfile(ui, mediaUi)
}
