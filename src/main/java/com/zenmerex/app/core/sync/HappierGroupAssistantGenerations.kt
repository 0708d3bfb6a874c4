package com.zenmerex.app.core.sync

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Reads [HappierClient.groupMemberGeneration] for every assistant of a Happier group
 * concurrently and returns the results keyed by assistant id.
 */
internal suspend fun HappierClient.groupAssistantGenerations(
    sid: String,
    botIds: Set<String>,
): Map<String, Int?> = coroutineScope {
    // If one read fails, the other reads are cancelled and the whole call throws.
    botIds.map { id -> async { id to groupMemberGeneration(sid, id) } }.map { it.await() }.toMap()
}
