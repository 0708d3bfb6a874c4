package com.zenmerex.app.core.movies

import kotlinx.coroutines.CompletableDeferred

/**
 * out always completes, with merge's result or false if merge throws; the exception still
 * propagates.
 */
internal suspend fun MovieStore.mergeSoon(out: CompletableDeferred<Boolean>, keeper: String, double: String) {
    try {
        out.complete(merge(keeper = keeper, double = double))
    } finally {
        // No-op once completed; reports false if the merge threw.
        out.complete(false)
    }
}
