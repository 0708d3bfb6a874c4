/*
 * Dispose result that, when the effect leaves composition, sets the shared cancelled flag and
 * cancels any running export job.
 */
package com.zenmerex.app.ui.common

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Job

class AvatarCropSheetDisposeEffect(
    private val cancelled: MutableState<Boolean>,
    private val exportJob: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        cancelled.value = true
        exportJob.value?.cancel()
    }
}
