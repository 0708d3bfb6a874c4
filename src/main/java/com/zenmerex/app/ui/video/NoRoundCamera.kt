/*
 * A RoundCamera that never records: start always reports a failure message, and stop passes null
 * to its callback at once.
 */
package com.zenmerex.app.ui.video

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import java.io.File

/** Для платформы, где кружок не записывается, — пустой кандидат. */
object NoRoundCamera : RoundCamera {
    /**
     * Through the interface defaults, false also turns off offered and makes withAccess report
     * CameraMissing.
     */
    override val available: Boolean = false
    override val elapsedMs: Long = 0L
    override fun start(file: File, onFailed: (String) -> Unit, onLimit: () -> Unit) {
        onFailed("Видеосообщения записываются на телефоне")
    }
    override fun stop(onDone: (File?) -> Unit) = onDone(null)
    override fun cancel() = Unit
    @androidx.compose.runtime.Composable
    override fun Preview(modifier: Modifier, mask: Shape) = Unit
}
