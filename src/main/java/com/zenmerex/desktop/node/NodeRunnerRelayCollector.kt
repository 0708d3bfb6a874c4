package com.zenmerex.desktop.node

import kotlinx.coroutines.flow.FlowCollector

/** Republishes the unified node state on each relay host state change. */
private class NodeRunnerRelayCollector(private val runner: NodeRunner) : FlowCollector<RelayHost.State> {
    /**
     * The emitted value is ignored; any change triggers a full publish.
     */
    override suspend fun emit(value: RelayHost.State) = runner.publish()
}
