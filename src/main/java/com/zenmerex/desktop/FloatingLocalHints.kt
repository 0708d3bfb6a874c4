/*
 * Decides on each tick whether a hint is due for the current identity and config, repeating every
 * config.minutes. The first enabled tick, a new identity, a new config or a backwards clock only
 * arms the schedule. Later ticks return nothing until nextAt, then rearm and, if allowed, rotate
 * to the next entry per identity.
 */
package com.zenmerex.desktop

import java.util.LinkedHashMap

internal class FloatingLocalHints {
    private var identity: FloatingCloudIdentity? = null
    private var config: FloatingCloudConfig? = null
    private var nextAt = 0L
    private var previousNow = 0L
    private val last = LinkedHashMap<FloatingCloudIdentity, FloatingCloudEntry>()

    fun tick(now: Long, enabled: Boolean, allowed: Boolean): String? =
        tick(now, enabled) { allowed }

    /**
     * Uses a fixed identity and a default-constructed collection, and returns only the entry text.
     */
    fun tick(now: Long, enabled: Boolean, allowed: () -> Boolean): String? =
        tick(
            now,
            enabled,
            FloatingCloudIdentity("legacy", "/legacy"),
            FloatingCloudCollection(),
            allowed,
        )?.entry?.text

    fun tick(
        now: Long,
        enabled: Boolean,
        key: FloatingCloudIdentity?,
        collection: FloatingCloudCollection,
        allowed: () -> Boolean,
    ): FloatingLocalHint? {
        if (!enabled || key == null || !collection.config.enabled) {
            identity = null
            config = null
            nextAt = 0L
            previousNow = now
            return null
        }
        // For example, minutes 30 gives 1,800,000 ms.
        val interval = collection.config.minutes * 60_000L
        // A new identity, changed config or clock going backwards restarts the schedule.
        if (identity != key || config != collection.config || now < previousNow) {
            identity = key
            config = collection.config
            nextAt = now + interval
            previousNow = now
            return null
        }
        previousNow = now
        if (now < nextAt) return null
        // The schedule advances even when allowed() is false or no entry qualifies, so a skipped
        // slot waits a full interval.
        nextAt = now + interval
        if (!allowed()) return null
        val entries =
            collection.entries.filter {
                collection.config.theme == null || it.theme == collection.config.theme
            }
        // Continue after the last shown entry, skipping one with the same text.
        val old = last[key]
        val i = entries.indexOfFirst { it.id == old?.id }
        // With entries A, B, C and B last shown, i is 1 and the order is C, A, B. With no previous
        // entry, i is -1 and the order stays A, B, C.
        val ordered = entries.drop(i + 1) + entries.take(i + 1)
        // Returns null when every entry has the same text as the last one shown, such as a single
        // unchanged entry.
        val entry = ordered.firstOrNull { it.text != old?.text } ?: return null
        last[key] = entry
        // Re-putting an existing key keeps its first insertion position, so the identity evicted
        // is the one first stored.
        while (last.size > 128) last.remove(last.keys.first())
        return FloatingLocalHint(key, entry, collection.config.seconds)
    }

    companion object {
        const val INTERVAL = 30 * 60_000L
    }
}
