package com.zenmerex.app.core.games

import com.zenmerex.app.core.kv.KvItemKind
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The KV storage recipe for the game collection: items live under
 * `@zenmerex/game/v1/`, with one shard key per hex digit.
 */
object GameItemKind : KvItemKind<GameItem> {
    override val prefix = "@zenmerex/game/v1/"
    override val shards = "0123456789abcdef".map { "$prefix$it" }

    override fun id(item: GameItem) = item.id

    override fun read(json: JsonElement?) = GameItem.from(json)

    override fun write(item: GameItem): JsonObject = item.toJson()

    override fun updatedAt(item: GameItem) = item.updatedAt

    /**
     * Every stamped write also marks the item's source as the app, alongside the new timestamp.
     */
    override fun stamped(item: GameItem, at: Long) =
        item.copy(updatedAt = at, updatedBy = "app")

    override fun merge(base: GameItem?, mine: GameItem, theirs: GameItem) =
        GameItem.merge(base, mine, theirs)
}
