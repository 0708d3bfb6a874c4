package com.zenmerex.app.ui.shell

import androidx.compose.material3.DrawerState

import kotlinx.coroutines.CoroutineScope

/** Closes the menu drawer from within one of its entries. */
internal fun closeMenuNested(drawer: DrawerState): suspend CoroutineScope.() -> Unit = {
    drawer.close()
}
