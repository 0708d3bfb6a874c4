package com.zenmerex.app.ui.people

import kotlinx.coroutines.flow.FlowCollector

/** Collector, որը կանչում է [PeopleOutbox.onConnectivity]-ը միայն `true`-ի ժամանակ։ */
class PeopleOutboxConnectivityCollector(
    private val owner: PeopleOutbox,
) : FlowCollector<Boolean> {
    override suspend fun emit(connected: Boolean) {
        // False values are dropped, so only reconnects trigger onConnectivity, and each repeated
        // true triggers it again.
        if (connected) owner.onConnectivity()
    }
}
