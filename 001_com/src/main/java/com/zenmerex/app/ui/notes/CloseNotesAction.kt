/*
 * Wraps the shared open-id state as a no-argument callback that hands it to close.
 */
package com.zenmerex.app.ui.notes

import androidx.compose.runtime.MutableState

internal class CloseNotesAction(private val openId: MutableState<String?>) : () -> Unit {
    override fun invoke() = close(openId)
}
