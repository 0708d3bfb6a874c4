/*
 * Suspending action that asks the inbox feed to load older entries, whatever coroutine scope it
 * receives.
 */
package com.zenmerex.app.ui.sessions

import com.zenmerex.app.core.inbox.InboxFeed
import kotlinx.coroutines.CoroutineScope

internal class LoadOlderAction(private val feed: InboxFeed) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(value: CoroutineScope) {
        feed.loadOlder()
    }
}
