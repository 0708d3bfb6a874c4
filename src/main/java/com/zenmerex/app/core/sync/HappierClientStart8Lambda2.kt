package com.zenmerex.app.core.sync

import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject

/** Flush pending member cards while some are owed. Runs ONLY while the pending-cards queue is
 *  non-empty: after each attempt the queue is checked again, and the flush is retried every 3 min
 *  until the queue is empty, then stops. */
private suspend fun HappierClient.flushMemberCardsWhileOwed(owed: Boolean) {
    if (!owed) return
    while (true) {
        // Failures are swallowed here; the queue check below decides whether to try again.
        runCatching { flushMemberCards() }
        // A missing setting, missing key or non-object value counts as empty and stops the loop.
        if ((_settings.value?.get(PENDING_CARDS_KEY) as? JsonObject)?.isEmpty() != false) break
        delay(180_000)
    }
}
