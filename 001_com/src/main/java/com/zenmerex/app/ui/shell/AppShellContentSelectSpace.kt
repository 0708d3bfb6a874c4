package com.zenmerex.app.ui.shell

import androidx.compose.runtime.MutableState

/** Hands a chosen space on to [selectSpace] together with the space and screen states. */
internal fun selectSpaceReference(
    space: MutableState<Space>,
    screen: MutableState<Screen>,
): (Space) -> Unit = { chosen ->
    selectSpace(space, screen, chosen)
}
