/*
 * Installs a node from the given file through the container and puts the returned value into
 * installed; any exception propagates and leaves the state untouched.
 */
package com.zenmerex.desktop.node

import androidx.compose.runtime.MutableState
import com.zenmerex.desktop.DesktopContainer
import java.io.File

suspend fun installNodeTask(
    container: DesktopContainer,
    file: File,
    installed: MutableState<NodeHost.Installed?>,
) {
    installed.value = container.installNode(file)
}
