/*
 * Plugs movie records into the generic key-value storage: each record is read and written through
 * MovieItem's own JSON methods, stamped with a time and the "app" author when saved, and
 * reconciled through MovieItem.merge when two versions diverge.
 */
package com.zenmerex.app.core.movies

import com.zenmerex.app.core.kv.KvItemKind
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Хранение записей фильмов: префикс ключей, 16 шардов и слияние версий. */
object MovieKind : KvItemKind<MovieItem> {
    const val PREFIX = "@zenmerex/movie/v1/"
    const val BY_APP = "app"

    override val prefix = PREFIX
    override val shards = "0123456789abcdef".map { "$prefix$it" }

    override fun id(item: MovieItem) = item.id
    override fun read(json: JsonElement?) = MovieItem.from(json)
    override fun write(item: MovieItem): JsonObject = item.toJson()
    override fun updatedAt(item: MovieItem) = item.updatedAt
    /**
     * copy keeps every other field of the item unchanged.
     */
    override fun stamped(item: MovieItem, at: Long) =
        item.copy(updatedAt = at, updatedBy = BY_APP)

    override fun merge(base: MovieItem?, mine: MovieItem, theirs: MovieItem) =
        MovieItem.merge(base, mine, theirs)
}
