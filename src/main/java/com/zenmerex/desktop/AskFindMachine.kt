/*
 * Returns the first machine that is active and not revoked, checking the cached map first, then
 * refreshing once a second until one appears.
 */
package com.zenmerex.desktop

import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.delay

/** Ищет активную машину, раз в секунду обновляя список, пока не найдёт. */
class AskFindMachine(private val client: HappierClient) {
    suspend fun find(): MachineInfo {
        val m = client.machines.value.values.filter { it.active && !it.revoked }.firstOrNull()
        if (m != null) return m
        while (true) {
            // The delay comes before each refresh, so the loop only returns on a match.
            delay(1_000)
            client.refreshAll()
            val found = client.machines.value.values.filter { it.active && !it.revoked }.firstOrNull()
            if (found != null) return found
        }
    }
}
