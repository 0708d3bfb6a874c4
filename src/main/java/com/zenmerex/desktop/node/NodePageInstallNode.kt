package com.zenmerex.desktop.node

import androidx.compose.runtime.MutableState
import com.zenmerex.desktop.DesktopContainer
import java.io.File

/**
 * Installs the node from a picked file and stores the result in [installed].
 */
internal suspend fun installNodeInto(
    container: DesktopContainer,
    file: File,
    installed: MutableState<NodeHost.Installed?>,
) {
    // If installNode throws, [installed] keeps its previous value and the exception reaches the
    // caller.
    installed.value = container.installNode(file)
}
