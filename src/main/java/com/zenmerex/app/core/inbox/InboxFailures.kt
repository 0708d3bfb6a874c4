/*
 * Tracks which failures the user has hidden as a map from session id to failure key, published
 * through a StateFlow. Every hide writes the whole map back through the save callback as JSON.
 */
package com.zenmerex.app.core.inbox

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class InboxFailures(
    json: String? = null,
    private val save: (String) -> Unit = {},
) {
    // A null or unparsable string starts the map empty instead of throwing.
    private val state = MutableStateFlow(
        runCatching { Json.decodeFromString<Map<String, String>>(json.orEmpty()) }.getOrDefault(emptyMap()),
    )

    val hidden: StateFlow<Map<String, String>> = state

    fun hide(failure: InboxModel.Failure) {
        // Keeps one entry per session, so hiding a newer failure replaces the key stored for that
        // session.
        state.value = state.value + (failure.session.id to failure.key)
        save(Json.encodeToString(state.value))
    }
}
