/*
 * Refreshes the container's node view for each relay state emission, and does not use the value.
 */
package com.zenmerex.desktop

import com.zenmerex.desktop.node.RelayHost
import kotlinx.coroutines.flow.FlowCollector

internal class RelayStateCollector(private val container: DesktopContainer) : FlowCollector<RelayHost.State> {
    override suspend fun emit(value: RelayHost.State) {
        container.updateNodeView()
    }
}
