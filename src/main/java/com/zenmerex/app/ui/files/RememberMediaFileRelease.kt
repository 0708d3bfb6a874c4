package com.zenmerex.app.ui.files

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.contracts.MediaLease

/** Closes and clears the remembered file's lease when its composition leaves. */
internal class RememberMediaFileRelease(
    private val leaseState: MutableState<MediaLease?>,
) : DisposableEffectResult {
    override fun dispose() {
        leaseState.value?.close()
        // Close first, then null, so a repeated dispose finds no lease and never closes it twice.
        leaseState.value = null
    }
}
