/*
 * Installs or removes the node service for the node's root on the IO dispatcher.
 */
package com.zenmerex.desktop.node

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun updateServiceStateTask(want: Boolean, node: NodeHost, service: MutableState<Boolean>) {
    withContext(Dispatchers.IO) {
        if (want) NodeServiceTask.install(node.root) else NodeServiceTask.uninstall(node.root)
    }
    // Stores what installed() reports rather than want.
    service.value = withContext(Dispatchers.IO) { NodeServiceTask.installed() }
}
