/*
 * Callback that hides a menu by setting its shared open flag to false.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.runtime.MutableState

private class ThemeRibbonCloseAction(private val open: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        open.value = false
    }
}
