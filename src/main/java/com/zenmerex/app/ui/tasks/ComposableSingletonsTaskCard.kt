/*
 * Keeps one shared composable lambda that shows the hint for an optional reopen note.
 */
package com.zenmerex.app.ui.tasks

import androidx.compose.runtime.Composable
import com.zenmerex.app.ui.AppText

internal object ComposableSingletonsTaskCardKt {
    internal val reopenNoteHint: @Composable () -> Unit = {
        AppText("Что не так (можно не писать)")
    }
}
