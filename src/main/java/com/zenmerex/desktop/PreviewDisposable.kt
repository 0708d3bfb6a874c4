/*
 * On dispose, closes the floating assistant window first and then the preview data, in that order.
 */
package com.zenmerex.desktop

import androidx.compose.runtime.DisposableEffectResult

internal class PreviewDisposable(
    private val windows: FloatingAssistantWindow,
    private val data: FloatingAssistantPreviewData,
) : DisposableEffectResult {
    override fun dispose() {
        windows.close()
        data.close()
    }
}
