package com.zenmerex.app.ui.people

import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.people.PeopleKeys
import kotlinx.serialization.json.JsonObject

/**
 * The trust decision per row, computed once per data change instead of
 * on every frame. Keyed by row id and the very body instance, so a row
 * whose body was replaced is not answered from the snapshot.
 */
class TrustSnapshot private constructor(
    private val directory: PeopleKeys.Directory,
    private val chat: String?,
    private val checked: Map<String, Pair<JsonObject?, PeopleKeys.Trust>>,
) {
    fun of(row: RawMessage, directory: PeopleKeys.Directory, chat: String?): PeopleKeys.Trust? {
        // A snapshot built for another directory instance or chat answers nothing, so the caller
        // computes afresh.
        if (directory !== this.directory || chat != this.chat) return null
        val t = checked[row.id]
        // Identity check: a replaced body, even an equal one, is a miss.
        return t?.takeIf { it.first === row.body }?.second
    }

    companion object {
        fun of(
            rows: Collection<RawMessage>,
            directory: PeopleKeys.Directory,
            chat: String?,
        ) = TrustSnapshot(directory, chat, rows.associate {
            // Rows sharing an id keep only the last one.
            it.id to (it.body to PeopleKeys.trust(it, directory, chat))
        })
    }
}
