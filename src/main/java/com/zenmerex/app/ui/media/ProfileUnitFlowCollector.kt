/*
 * Forwards one Unit downstream per profile, so collectors learn only that a profile arrived.
 */
package com.zenmerex.app.ui.media

import com.zenmerex.app.core.people.People
import kotlinx.coroutines.flow.FlowCollector

class ProfileUnitFlowCollector(
    private val downstream: FlowCollector<Unit>
) : FlowCollector<People.Profile> {
    override suspend fun emit(value: People.Profile) {
        downstream.emit(Unit)
    }
}
