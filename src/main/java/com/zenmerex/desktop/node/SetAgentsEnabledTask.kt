/*
 * Turns agents on or off on the container to match want, then copies want into on; if the call
 * throws, on keeps its old value.
 */
package com.zenmerex.desktop.node

import androidx.compose.runtime.MutableState
import com.zenmerex.desktop.DesktopContainer

suspend fun setAgentsEnabledTask(want: Boolean, container: DesktopContainer, on: MutableState<Boolean>) {
    if (want) container.enableAgentsHere() else container.disableAgentsHere()
    on.value = want
}
