package com.zenmerex.app.core.kv

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Вид хранимой сущности: KV-префикс, идентичность элемента, (де)сериализация,
 * метка свежести и поэлементный three-way merge.
 */
interface KvItemKind<T> {
    /** KV-префикс вида. */
    val prefix: String
    /**
     * Шарды, по которым рассеяны элементы. Пусто (по умолчанию) — используется только [prefix].
     */
    val shards: List<String> get() = emptyList()
    /** Стабильная идентичность элемента. */
    fun id(item: T): String
    /**
     * Takes a possibly null element and may return null, so callers must handle rows that yield no
     * item.
     */
    fun read(json: JsonElement?): T?
    fun write(item: T): JsonObject
    /** Метка свежести (ms). */
    fun updatedAt(item: T): Long
    /** Копия элемента с меткой свежести [at]. */
    fun stamped(item: T, at: Long): T
    /** Three-way merge; [base] может отсутствовать. */
    fun merge(base: T?, mine: T, theirs: T): T
}
