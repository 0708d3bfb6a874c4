/*
 * Cancels the shared gallery through cancelSharedGallery when this disposable effect is disposed.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.DisposableEffectResult

private class MediaGalleryDisposable(private val mediaUi: PeopleChatMediaUi) : DisposableEffectResult {
    override fun dispose() = cancelSharedGallery(mediaUi)
}
