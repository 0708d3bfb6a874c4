package com.zenmerex.app.ui.memory

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.memory.Connectome
import com.zenmerex.app.core.net.ErrorText

/**
 * Run the confirmed move; a failure lands in [error], and [busy] is cleared
 * either way.
 */
internal suspend fun confirmShare(
    onConfirm: suspend () -> Unit,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // Failures, cancellation included, are caught here so busy is always reset below.
    runCatching { onConfirm() }
        .onFailure {
            // A Failed with a null message also gets the generic text.
            error.value = (it as? Connectome.Failed)?.message
                ?: ErrorText.of(it, "не перенеслось")
        }
    busy.value = false
}
