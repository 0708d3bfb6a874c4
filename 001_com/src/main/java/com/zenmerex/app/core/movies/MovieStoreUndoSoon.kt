package com.zenmerex.app.core.movies

import kotlinx.coroutines.Deferred

internal suspend fun MovieStore.undoSoon(answered: Deferred<MovieStore.Answered?>) {
    // Nothing recorded, or the item is gone, means nothing to undo.
    val a = answered.await() ?: return
    val cur = items.value[a.id]?.item ?: return
    val made = a.created
    when {
        // Reverse whatever the answer saved.
        made == null && a.wasUnmarked -> {
            if (!cur.unmarked) store.save(cur.copy(status = a.was, unmarked = true))
        }
        made == null -> {
            // With no earlier status recorded, the item goes back to Watched.
            val was = a.was ?: MovieStatus.Watched
            // Saves only when the status actually differs.
            if (cur.status != was) store.save(cur.copy(status = was))
        }
        // The entry hasn't changed since the save → delete it.
        cur.note == made.note && cur.rating == made.rating && cur.watched == made.watched -> {
            store.delete(a.id, undo = true)
        }
        // The entry changed since → keep it, just set the item back to Watched.
        else -> store.save(cur.copy(status = MovieStatus.Watched))
    }
}
