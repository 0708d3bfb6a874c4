package com.zenmerex.app.ui.shell

import androidx.compose.material3.DrawerState

import kotlinx.coroutines.CoroutineScope

/** Opens the menu drawer. */
internal fun openMenu(drawer: DrawerState): suspend CoroutineScope.() -> Unit = {
    drawer.open()
}
