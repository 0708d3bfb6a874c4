/*
 * Releases the held media lease when the Compose effect is disposed, closing it if present and
 * then nulling the state so a second dispose skips it.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.contracts.MediaLease

private class SaveChatLeaseRelease(
    private val heldLeaseState: MutableState<MediaLease?>,
) : DisposableEffectResult {
    override fun dispose() {
        heldLeaseState.value?.close()
        heldLeaseState.value = null
    }
}
