package com.zenmerex.app.core.sync

import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.kv.SealedKvItems

/**
 * Combines mirrored, own and server table items into one flat [TableItem] map. On a shared key
 * own items override mirrors, and server items override both.
 */
class AllTablesMerger : suspend (
    Map<String, SealedKvItems.Stored<TableItem>>,
    Map<String, TableItem>,
    Map<String, TableItem>,
) -> Map<String, TableItem> {
    /**
     * Map plus keeps the right-hand value. A key in all three maps yields the server item, and a
     * key in mirrors and own yields the own item.
     */
    override suspend fun invoke(
        own: Map<String, SealedKvItems.Stored<TableItem>>,
        mirrors: Map<String, TableItem>,
        server: Map<String, TableItem>,
    ): Map<String, TableItem> = mirrors + own.mapValues { it.value.item } + server
}
