package com.zenmerex.app.ui.people

import kotlinx.coroutines.flow.Flow

/** Հավաքում է [up]-ը՝ յուրաքանչյուր `true`-ի դեպքում կանչելով [PeopleOutbox.onConnectivity]։ */
internal suspend fun collectConnectivity(up: Flow<Boolean>, owner: PeopleOutbox) {
    // Suspends until up completes or the calling coroutine is cancelled.
    up.collect(PeopleOutboxConnectivityCollector(owner))
}
