/*
 * Keeps the fields of an assistant that is still being set up and stores them as a JSON string
 * under one fixed prefs key. The draft is written with save, read back with load and removed with
 * clear. An empty draft is stored as an empty string.
 */
package com.zenmerex.app.core.assistants

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.jsonOf
import kotlinx.serialization.json.JsonObject

/**
 * The in-progress, not-yet-created assistant, persisted in local prefs.
 */
data class AssistantDraft(
    val name: String = "",
    val about: String = "",
    val own: String? = null,
    val machine: String? = null,
    val avatar: String? = null,
    val memoryMode: Assistants.MemoryMode = Assistants.MemoryMode.Own,
    val agent: String? = null,
    val model: String? = null,
) {
    /**
     * machine, agent and model are not checked here, so a draft that sets only those counts as
     * empty, and save then drops them.
     */
    val isEmpty: Boolean
        get() = name.isBlank() && about.isBlank() && own.isNullOrBlank() && avatar == null &&
            memoryMode == Assistants.MemoryMode.Own

    /**
     * The "v" version field is written here but never read by parse.
     */
    fun toJson(): String =
        HJson.encodeToString(
            JsonObject.serializer(),
            jsonOf(
                "v" to 1,
                "name" to name,
                "about" to about,
                "own" to own,
                "machine" to machine,
                "avatar" to avatar,
                "memoryMode" to memoryMode.id,
                "agent" to agent,
                "model" to model,
            ),
        )

    companion object {
        const val KEY = "__newAssistant"

        // Any parse failure, such as a root that is not an object, yields a default draft. A
        // missing name or about becomes "".
        fun parse(text: String): AssistantDraft =
            runCatching {
                val o = HJson.parseToJsonElement(text) as JsonObject
                AssistantDraft(
                    name = o["name"].getStr() ?: "",
                    about = o["about"].getStr() ?: "",
                    own = o["own"].getStr(),
                    machine = o["machine"].getStr(),
                    avatar = o["avatar"].getStr(),
                    memoryMode = Assistants.memoryMode(o["memoryMode"].getStr()),
                    agent = o["agent"].getStr(),
                    model = o["model"].getStr(),
                )
            }.getOrElse { AssistantDraft() }

        fun load(prefs: AppPrefs): AssistantDraft = parse(prefs.draft(KEY))

        fun save(
            prefs: AppPrefs,
            draft: AssistantDraft,
        ) {
            // Writes the same empty value that clear writes, so a later load does not bring back
            // an empty draft.
            prefs.setDraft(KEY, if (draft.isEmpty) "" else draft.toJson())
        }

        fun clear(prefs: AppPrefs) {
            prefs.setDraft(KEY, "")
        }
    }
}
