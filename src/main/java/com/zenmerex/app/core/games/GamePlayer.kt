/*
 * Models a game participant as either human or assistant, and converts it to and from a JSON
 * object. from checks the kind and, for assistants, the assistant key. It keeps every other key in
 * extra, so toJson can write those keys back alongside the known fields.
 */
package com.zenmerex.app.core.games

import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

data class GamePlayer(
    val kind: String,
    val name: String? = null,
    val assistant: String? = null,
    val agent: String? = null,
    val extra: Map<String, JsonElement> = emptyMap(),
) {
    val isAssistant: Boolean get() = kind == ASSISTANT

    // Known fields override same-named entries carried over from extra.
    fun toJson(): JsonObject = JsonObject(LinkedHashMap<String, JsonElement>(extra).apply {
        put("kind", JsonPrimitive(kind))
        // Removing the key when the field is null stops a same-named entry from extra from
        // surviving while the field itself is unset.
        if (name != null) put("name", JsonPrimitive(name)) else remove("name")
        if (assistant != null) put("assistant", JsonPrimitive(assistant)) else remove("assistant")
        if (agent != null) put("agent", JsonPrimitive(agent)) else remove("agent")
    })

    companion object {
        const val HUMAN = "human"
        const val ASSISTANT = "assistant"

        // Blank or empty names are stored as null, so toJson then leaves out the name key.
        fun human(name: String?): GamePlayer =
            GamePlayer(kind = HUMAN, name = name?.takeIf { it.isNotBlank() })

        fun assistant(key: String, name: String?, agent: String? = null): GamePlayer =
            GamePlayer(kind = ASSISTANT, name = name?.takeIf { it.isNotBlank() }, assistant = key, agent = agent)

        fun from(json: JsonElement?): GamePlayer? {
            val o = json.obj ?: return null
            val kind = o["kind"].str ?: return null
            // Any kind other than the two constants rejects the whole object, rather than
            // producing a player of an unknown kind.
            if (kind != HUMAN && kind != ASSISTANT) return null
            if (kind == ASSISTANT && o["assistant"].str == null) return null
            return GamePlayer(
                kind = kind,
                name = o["name"].str,
                assistant = o["assistant"].str,
                agent = o["agent"].str,
                extra = o - setOf("kind", "name", "assistant", "agent"),
            )
        }
    }
}
