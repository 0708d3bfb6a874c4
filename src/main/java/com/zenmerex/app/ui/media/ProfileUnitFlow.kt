/*
 * Adapts a profile flow into a Unit flow that emits once per profile.
 */
package com.zenmerex.app.ui.media

import com.zenmerex.app.core.people.People
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ProfileUnitFlow(
    private val upstream: Flow<People.Profile>
) : Flow<Unit> {
    /**
     * Each call collects upstream again, through a new ProfileUnitFlowCollector that wraps the
     * given collector.
     */
    override suspend fun collect(collector: FlowCollector<Unit>) {
        upstream.collect(ProfileUnitFlowCollector(collector))
    }
}
