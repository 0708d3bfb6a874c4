/*
 * Each round first checks the cached settings and returns once no given id is still pending.
 * Otherwise it calls friends() and loadSettings() for every id under the group-creation write
 * lock, finishes the entries still listed, and then waits 30 seconds.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.obj
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonElement

/**
 * Retries the pending group creations stored in the settings every 30 seconds
 * until none of the given ids is still pending.
 */
internal class PendingGroupCreationsWorker(private val client: HappierClient) {
    suspend operator fun invoke(pending: Set<String>) {
        while (true) {
            // This check reads the cached settings without reloading them. An empty set returns at
            // once because any() is then false.
            val anyPending = pending.any {
                (client._settings.value as JsonElement).get(client.PENDING_GROUP_CREATIONS_KEY).get(it) != null
            }
            if (!anyPending) return
            for (pendingId in pending) {
                // Serialize with the other group-creation writes.
                client.groupCreationWrites.withLock {
                    try {
                        client.friends()
                        // Refresh the settings before reading the pending entry.
                        client.loadSettings()
                        // The entry is read again after loadSettings, so an id finished since the
                        // check above gives null and is skipped.
                        val entry = (client._settings.value as JsonElement)
                            .get(client.PENDING_GROUP_CREATIONS_KEY).get(pendingId).obj
                        if (entry != null) {
                            val pending = client.pendingGroupCreation(entry)
                            client.finishGroupCreation(pendingId, pending)
                        }
                    } catch (error: CancellationException) {
                        // Rethrowing lets cancellation end the loop, where the catch below would
                        // otherwise log it and keep retrying.
                        throw error
                    } catch (error: Exception) {
                        // The failure is logged, and that id is tried again in the next round.
                        AppLog.w("HappierClient", "pending group creation", error)
                    }
                }
            }
            // The wait comes after every id has been handled, whether or not it was still pending.
            delay(30_000)
        }
    }
}
