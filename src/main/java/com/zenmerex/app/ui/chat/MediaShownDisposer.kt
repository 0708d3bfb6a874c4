/*
 * Lowers a shared count of shown media by one when a Compose DisposableEffect is disposed.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState

class MediaShownDisposer(private val mediaShown: MutableIntState) : DisposableEffectResult {
    /**
     * For example, a count of 3 becomes 2.
     */
    override fun dispose() { mediaShown.intValue = mediaShown.intValue - 1 }
}
