/*
 * Adapts TableItem to the KvItemKind contract: items are keyed by their id, parsed with
 * TableItem.from, written back as their own JSON object, and conflicting versions are resolved by
 * TableItem.merge.
 */
package com.zenmerex.app.core.games.tables

import com.zenmerex.app.core.kv.KvItemKind
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Table game items, stored under `@zenmerex/table/v1/` in 16 hex shards. */
object TableItemKind : KvItemKind<TableItem> {
    override val prefix = "@zenmerex/table/v1/"
    override val shards: List<String> = "0123456789abcdef".map { "$prefix$it" }
    override fun id(item: TableItem) = item.id
    override fun read(json: JsonElement?) = TableItem.from(json)
    override fun write(item: TableItem): JsonObject = item.json
    override fun updatedAt(item: TableItem) = item.updatedAt
    /**
     * Map plus lets the right side win, so updatedAt and updatedBy are overwritten and every other
     * field is kept.
     */
    override fun stamped(item: TableItem, at: Long) =
        TableItem(JsonObject(item.json + mapOf("updatedAt" to JsonPrimitive(at), "updatedBy" to JsonPrimitive("app"))))
    override fun merge(base: TableItem?, mine: TableItem, theirs: TableItem) = TableItem.merge(base, mine, theirs)
}
