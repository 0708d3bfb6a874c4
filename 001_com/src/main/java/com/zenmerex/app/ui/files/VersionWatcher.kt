/*
 * Keeps the last seen chat version map and feeds each new map to a VersionCollector.
 */
package com.zenmerex.app.ui.files

class VersionWatcher(
    initial: Map<String, Long>,
    val repository: ClientMediaRepository,
) {
    var before: Map<String, Long> = initial

    suspend fun run() {
        repository.client.messageChanges.versions.collect(VersionCollector(this))
    }

}
