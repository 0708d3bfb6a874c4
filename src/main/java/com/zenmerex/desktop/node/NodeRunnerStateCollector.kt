package com.zenmerex.desktop.node

import kotlinx.coroutines.flow.FlowCollector

/** Republishes the unified node state on each node host state change. */
private class NodeRunnerStateCollector(private val runner: NodeRunner) : FlowCollector<NodeHost.State> {
    /**
     * The emitted value is ignored; any change triggers a full publish.
     */
    override suspend fun emit(value: NodeHost.State) = runner.publish()
}
