/*
 * Keeps the transcript state of each message id in a StateFlow map, and the folded ids in a
 * separate set. Only Done texts go to the file, as one JSON object mapping id to text. put
 * rewrites that object whole on every call, and load merges it back in at start.
 */
package com.zenmerex.app.core.voice

import com.zenmerex.app.core.crypto.HJson
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * The transcripts of voice messages by message id: the state of each (working, done, failed) and
 * which finished ones are folded. Finished texts are kept in [file] between runs.
 */
class VoiceTranscripts(private val file: File) {

    sealed interface State {
        data object Working : State
        data class Done(val text: String) : State
        data class Failed(val message: String, val action: SttAction? = null) : State
    }

    private val _states = MutableStateFlow<Map<String, State>>(emptyMap())
    val states: StateFlow<Map<String, State>> = _states

    private val _folded = MutableStateFlow<Set<String>>(emptySet())
    val folded: StateFlow<Set<String>> = _folded

    /** Reads the saved texts; states already set in this run stay. */
    suspend fun load() {
        // A missing or unreadable file, or JSON that is not an object, ends load with nothing
        // changed.
        val saved = withContext(Dispatchers.IO) {
            runCatching { HJson.parseToJsonElement(file.readText()) as? JsonObject }.getOrNull()
        } ?: return
        // Entries whose value is not a string primitive are dropped; each remaining one becomes
        // Done.
        val texts = saved.mapNotNull { (id, v) -> runCatching { v.jsonPrimitive.contentOrNull }.getOrNull()?.let { id to State.Done(it) } }
        // The current map is on the right of +, so its entries win. A Working or Failed state set
        // before load finished is kept over the saved text.
        _states.update { texts.toMap() + it }
    }

    fun text(id: String): String? = (_states.value[id] as? State.Done)?.text

    /**
     * Replaces any earlier state of the id, a Done text included. The change stays in memory only,
     * until a later put writes the file.
     */
    fun working(id: String) = _states.update { it + (id to State.Working) }

    fun failed(id: String, message: String, action: SttAction?) =
        _states.update { it + (id to State.Failed(message, action)) }

    /** Stores a finished text, shown unfolded, and saves it. */
    suspend fun put(id: String, text: String) {
        _states.update { it + (id to State.Done(text)) }
        // Removing the id from the folded set means a new text always shows open, even if an older
        // one for this id was folded.
        _folded.update { it - id }
        // The snapshot is taken after the update and holds every Done text. The file therefore
        // always carries all finished transcripts, never Working or Failed entries.
        val all = _states.value.mapNotNull { (k, v) -> (v as? State.Done)?.let { k to JsonPrimitive(it.text) } }.toMap()
        withContext(Dispatchers.IO) {
            // Creating the parent folders lets the first save succeed in a fresh location.
            file.parentFile?.mkdirs()
            file.writeText(JsonObject(all).toString())
        }
    }

    fun fold(id: String, folded: Boolean) = _folded.update { if (folded) it + id else it - id }
}
