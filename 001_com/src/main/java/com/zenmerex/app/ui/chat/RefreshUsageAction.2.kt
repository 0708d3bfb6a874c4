package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope

class RefreshUsageAction(
    private val ui: ChatScreenUi,
    private val client: HappierClient,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Does nothing unless ui.paramsOpen; any failure from the refresh is discarded.
        if (ui.paramsOpen) {
            runCatching { client.refreshUsageIfStale() }
        }
    }
}
