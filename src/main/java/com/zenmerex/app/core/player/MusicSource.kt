package com.zenmerex.app.core.player

import com.zenmerex.app.core.contracts.ChatRef
import kotlinx.coroutines.flow.Flow

/**
 * Supplies the player with playable items from a chat.
 *
 * [snapshot] returns the items the source currently holds. [changes] emits
 * when the snapshot changes. [loadAll] pulls in further items.
 */
interface MusicSource {
    val chat: ChatRef
    /**
     * Emits Unit only, so collectors must call snapshot() again to read the changed items.
     */
    val changes: Flow<Unit>
    suspend fun snapshot(): List<PlayItem>
    suspend fun loadAll()
}
