package com.zenmerex.app.ui.people

import com.zenmerex.app.core.net.ConnState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** [source]-ի վիճակները դարձնում է Boolean հոսք՝ `true`, երբ կապը [ConnState.Connected] է։ */
class PeopleOutboxConnectedFlow(
    private val source: Flow<ConnState>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect starts a new collection of source; nothing is shared or cached.
        source.collect(PeopleOutboxConnectedMapper(collector))
    }
}
