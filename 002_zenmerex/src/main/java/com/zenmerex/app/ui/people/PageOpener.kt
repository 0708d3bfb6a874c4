/*
 * Binds the page stack to open, giving a one-argument page callback.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState

fun pageOpener(stack: MutableState<List<PeoplePage>>): (PeoplePage) -> Unit = { open(stack, it) }
