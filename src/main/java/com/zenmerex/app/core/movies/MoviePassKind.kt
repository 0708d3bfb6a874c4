package com.zenmerex.app.core.movies

import com.zenmerex.app.core.kv.KvItemKind

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** Layout of [MoviePass] records—and what stops two passes erasing one another. */
object MoviePassKind : KvItemKind<MoviePass> {
    const val PREFIX = "@zenmerex/movie-pass/v1/"

    override val prefix = PREFIX
    /**
     * One shard for each hex digit an id can begin with.
     */
    override val shards = "0123456789abcdef".map { prefix + it }

    override fun id(item: MoviePass) = item.id

    override fun read(json: JsonElement?): MoviePass? {
        val o = json as? JsonObject ?: return null
        // Records of any other version are ignored, not guessed at.
        if ((o["v"] as? JsonPrimitive)?.intOrNull != 1) return null
        val key = (o["key"] as? JsonPrimitive)?.contentOrNull ?: return null
        val at = (o["at"] as? JsonPrimitive)?.longOrNull ?: return null
        // Records without their own clock take the time of the pass.
        val updatedAt = (o["updatedAt"] as? JsonPrimitive)?.longOrNull ?: at
        // A record without a count is a single pass.
        val count = (o["n"] as? JsonPrimitive)?.intOrNull?.coerceAtLeast(1) ?: 1
        return MoviePass(key, at, updatedAt, count)
    }

    override fun write(item: MoviePass): JsonObject = buildJsonObject {
        put("v", 1)
        put("key", item.key)
        put("at", item.at)
        put("updatedAt", item.updatedAt)
        // Stored as "n", the name [read] looks for.
        put("n", item.count)
    }

    override fun updatedAt(item: MoviePass) = item.updatedAt
    override fun stamped(item: MoviePass, at: Long) = item.copy(updatedAt = at)

    /**
     * On equal clocks mine wins; base is not consulted. Example: mine (updatedAt 10, count 3) and
     * theirs (updatedAt 12, count 2) give theirs with count 3.
     */
    override fun merge(base: MoviePass?, mine: MoviePass, theirs: MoviePass): MoviePass =
        // The newest *view* decides—but the count is a fact each device counted
        // for itself, and a fact is kept rather than lost.
        (if (theirs.updatedAt > mine.updatedAt) theirs else mine)
            .copy(count = maxOf(mine.count, theirs.count))
}
