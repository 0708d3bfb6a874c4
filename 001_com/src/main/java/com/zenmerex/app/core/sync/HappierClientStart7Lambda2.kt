package com.zenmerex.app.core.sync

import kotlinx.coroutines.delay

/** Republish the full team profiles until the sync no longer asks for a retry; a failed attempt counts as a retry. */
private suspend fun HappierClient.retrySyncTeamProfiles(snapshot: List<Any?>) {
    var tries = 0
    // A thrown exception counts as true, so the loop ends only when syncTeamProfiles returns
    // false.
    while (runCatching { syncTeamProfiles() }.getOrDefault(true)) {
        delay(if (tries++ < 30) 60_000 else 600_000) // every minute for the first 30 tries, then every 10 minutes
    }
}
