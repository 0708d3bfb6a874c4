package com.zenmerex.app

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Applies a small preference patch onto a base snapshot without removing unrelated keys; a null value removes its key. */
fun mergePreferenceChanges(
    values: MutableMap<String, JsonElement>,
    changes: Map<String, JsonElement?>,
) {
    for ((key, value) in changes) {
        if (value == null) values.remove(key) else values[key] = value
    }
}

/**
 * Persists a preference patch as one complete snapshot.
 *
 * The merged snapshot is persisted first without mutating the live map. The visible in-memory state is
 * updated only after that write succeeds; a failed write leaves `values` completely untouched.
 */
inline fun commitPreferenceChanges(
    values: MutableMap<String, JsonElement>,
    changes: Map<String, JsonElement?>,
    persist: (JsonObject) -> Boolean,
): Boolean {
    // The patch is merged into a copy under the lock, so `persist` runs outside it. If the write
    // fails, the live map has not been touched.
    val candidate = synchronized(values) {
        values.toMutableMap().also { mergePreferenceChanges(it, changes) }
    }
    if (!persist(JsonObject(candidate))) return false

    // Only the patch is applied here, not the candidate, so another writer's changes to other keys
    // made after the copy are kept.
    synchronized(values) {
        mergePreferenceChanges(values, changes)
    }
    return true
}
