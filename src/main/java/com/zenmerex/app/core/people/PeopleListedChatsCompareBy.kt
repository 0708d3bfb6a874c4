/*
 * Puts chats that People.isSaved reports as saved, under the given settings, ahead of unsaved
 * ones.
 */
package com.zenmerex.app.core.people

import com.zenmerex.app.core.model.SessionInfo
import kotlinx.serialization.json.JsonObject

class PeopleListedChatsCompareBy<T>(
    private val settings: JsonObject) : Comparator<T> {
    /**
     * Negating the flag makes saved chats sort first, since false compares below true.
     */
    override fun compare(a: T, b: T): Int = compareValues(
        !People.isSaved(a as SessionInfo, settings),
        !People.isSaved(b as SessionInfo, settings))
}
