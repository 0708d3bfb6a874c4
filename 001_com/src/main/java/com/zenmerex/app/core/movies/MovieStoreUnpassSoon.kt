package com.zenmerex.app.core.movies

/** Undoing a Pass re-saves the earlier pass entry for this key, with a newer timestamp, when
 *  there was one; else it removes the entry. */
internal suspend fun MovieStore.unpassSoon(was: MoviePass?, key: String) {
    // An earlier pass stored under a different key cannot restore this one.
    if (was == null || was.key != key) {
        passStore.delete(MoviePass.idOf(key), undo = true)
    } else {
        // The +1 keeps it strictly newer: updatedAt 500, now 480 gives 501.
        passStore.save(was.copy(updatedAt = maxOf(now(), was.updatedAt + 1)))
    }
}
