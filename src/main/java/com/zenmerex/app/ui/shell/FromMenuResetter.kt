package com.zenmerex.app.ui.shell

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/** Forgets that the current page was reached from the menu. */
internal fun fromMenuReset(fromMenu: MutableState<Boolean>): suspend CoroutineScope.() -> Unit = {
    fromMenu.value = false
}
