/*
 * DisposableEffect cleanup that cancels the shared gallery on the given media UI when disposed.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.DisposableEffectResult

fun sharedGalleryOnDispose(mediaUi: PeopleChatMediaUi): DisposableEffectResult {
    return object : DisposableEffectResult {
        override fun dispose() {
            cancelSharedGallery(mediaUi)
        }
    }
}
