/*
 * Forwards one Unit downstream per received card, keeping only the number and timing of emissions.
 */
package com.zenmerex.app.ui.media

import com.zenmerex.app.core.people.PeopleKeys
import kotlinx.coroutines.flow.FlowCollector

class CardUnitFlowCollector(
    private val downstream: FlowCollector<Unit>
) : FlowCollector<PeopleKeys.Card> {
    override suspend fun emit(value: PeopleKeys.Card) {
        downstream.emit(Unit)
    }
}
