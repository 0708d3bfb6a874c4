/*
 * Turns a frozen crop state into JPEG bytes and passes them to onCropped unless cancelled is set;
 * a failure becomes a message in error, and busy is reset on every exit path.
 */
package com.zenmerex.app.ui.common

import androidx.compose.runtime.MutableState

import com.attafitamim.krop.core.crop.CropState
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.ui.exportAvatarCrop

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.exportAndDeliverAvatarCrop(
    frozen: CropState,
    onCropped: (ByteArray) -> Unit,
    cancelled: MutableState<Boolean>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        val jpeg = exportAvatarCrop(frozen)
        // A dismissed sheet never receives the result.
        if (!cancelled.value) onCropped(jpeg)
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates rather than being shown as an error.
        throw e
    } catch (e: Exception) {
        error.value = ErrorText.of(e, "Не получилось подготовить фотографию")
    } finally {
        busy.value = false
    }
}
