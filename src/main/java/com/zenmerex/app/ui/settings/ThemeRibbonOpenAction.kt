/*
 * Callback that shows a menu by setting its shared open flag to true.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.runtime.MutableState

private class ThemeRibbonOpenAction(private val open: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        open.value = true
    }
}
