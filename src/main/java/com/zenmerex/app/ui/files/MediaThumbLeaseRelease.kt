package com.zenmerex.app.ui.files

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.contracts.MediaLease

/** Closes and clears the thumb's lease when its composition leaves. */
internal class MediaThumbLeaseRelease(
    private val leaseState: MutableState<MediaLease?>,
) : DisposableEffectResult {
    override fun dispose() {
        leaseState.value?.close()
        // Clearing after close means a second dispose finds no lease and closes nothing twice.
        leaseState.value = null
    }
}
