/*
 * Reacts to each new map of chat versions by finding the chats whose version changed, revoking
 * their unavailable messages and notifying the store. VersionWatcher supplies both the previous
 * map and the repository.
 */
package com.zenmerex.app.ui.files

import kotlinx.coroutines.flow.FlowCollector

class VersionCollector(
    private val watcher: VersionWatcher,
) : FlowCollector<Map<String, Long>> {
    override suspend fun emit(versions: Map<String, Long>) {
        // A chat counts as changed when its new value differs from the previous map's. For
        // example, before {a=1,b=2} and now {a=1,b=3,c=1} gives {b,c}. Chats missing from the new
        // map are not included.
        val changed = versions.keys.filter { versions[it] != watcher.before[it] }.toSet()
        watcher.before = versions
        // Revoke media of changed chats that the store reports as unavailable
        synchronized(watcher.repository.changing) {
            watcher.repository.store.messages()
                .filter { it.chat.id in changed && watcher.repository.store.unavailable(it) }
                .forEach {
                    watcher.repository.revoked += it
                    watcher.repository.store.invalidateNow(it)
                }
        }
        // Notification depends only on whether some version changed, not on whether anything was
        // revoked.
        if (changed.isNotEmpty()) watcher.repository.store.notifyChanges()
    }
}
