/*
 * Connects AchievementState to the key-value store, converting it through the state's own JSON
 * methods and reading or replacing its updatedAt for the store's timestamp hooks.
 */
package com.zenmerex.app.core.achievements

import com.zenmerex.app.core.kv.KvItemKind
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * [KvItemKind] для [AchievementState]: один документ под одним ключом.
 *
 * Слияние — объединением ([AchievementState.union]).
 */
object AchievementStateKind : KvItemKind<AchievementState> {
    override val prefix = "@zenmerex/achievements/v1/"
    /**
     * A constant id keeps all achievement state in one document under the prefix.
     */
    override fun id(item: AchievementState) = "state"
    override fun read(json: JsonElement?) = AchievementState.from(json)
    override fun write(item: AchievementState) = item.toJson()
    override fun updatedAt(item: AchievementState) = item.updatedAt
    override fun stamped(item: AchievementState, at: Long) = item.copy(updatedAt = at)
    /**
     * The common base is ignored, and conflicting copies are combined by union.
     */
    override fun merge(base: AchievementState?, mine: AchievementState, theirs: AchievementState) =
        mine.union(theirs)
}
