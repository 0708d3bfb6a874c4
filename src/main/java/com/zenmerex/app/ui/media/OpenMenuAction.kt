/*
 * Click callback that opens the menu by writing true into the shared open-state flag.
 */
package com.zenmerex.app.ui.media

import androidx.compose.runtime.MutableState

internal class OpenMenuAction(
    private val menuDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuDelegate.value = true
    }
}
