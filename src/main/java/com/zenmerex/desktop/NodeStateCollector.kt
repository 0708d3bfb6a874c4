/*
 * Calls the container's updateNodeView for each emitted node state, without passing the state
 * along.
 */
package com.zenmerex.desktop

import com.zenmerex.desktop.node.NodeHost
import kotlinx.coroutines.flow.FlowCollector

internal class NodeStateCollector(private val container: DesktopContainer) : FlowCollector<NodeHost.State> {
    override suspend fun emit(value: NodeHost.State) {
        container.updateNodeView()
    }
}
