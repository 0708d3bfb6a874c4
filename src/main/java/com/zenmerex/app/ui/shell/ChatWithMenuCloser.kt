package com.zenmerex.app.ui.shell

import androidx.compose.material3.DrawerState

import kotlinx.coroutines.CoroutineScope

/** Closes the menu drawer. */
internal fun closeMenu(drawer: DrawerState): suspend CoroutineScope.() -> Unit = {
    drawer.close()
}
