package com.zenmerex.app.core.games

import com.zenmerex.app.core.accounts.ConnectedAccounts
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.neural.ProviderSelection
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Which engine plays one side: the chosen agent and model, plus the
 * connected-services bindings it was launched with.
 */
data class GameEngine(
    /** The chosen agent's id. */
    val agent: String,
    /** The model for the turn. */
    val model: String? = null,
    /** The reasoning effort for the turn. */
    val effort: String? = null,
    /** The agent's connected-services bindings. */
    val connectedServices: JsonObject? = null,
    /** Unknown trailing fields, preserved for round-trip. */
    val extra: Map<String, JsonElement> = emptyMap(),
    /** Explicit provider mode for this engine, preserved for round-trip. */
    val provider: ProviderSelection? = null,
) {
    companion object {
        fun from(json: JsonElement?): GameEngine? {
            val o = json.obj ?: return null
            // A missing or blank agent rejects the whole engine. A blank model or effort is read
            // as absent instead.
            val agent = o["agent"].str?.takeIf { it.isNotBlank() } ?: return null
            return GameEngine(
                agent = agent,
                model = o["model"].str?.takeIf { it.isNotBlank() },
                effort = o["effort"].str?.takeIf { it.isNotBlank() },
                connectedServices = o["connectedServices"].obj,
                extra = o - setOf("agent", "model", "effort", "connectedServices", "provider"),
                provider = ProviderSelection.from(o["provider"]),
            )
        }
    }

    fun toJson(): JsonObject {
        // Known keys are set or removed after copying extras, so a stale copy left in extra never
        // reaches the output.
        val m = extra.toMutableMap()
        m["agent"] = JsonPrimitive(agent)
        model?.let { m["model"] = JsonPrimitive(it) } ?: m.remove("model")
        effort?.let { m["effort"] = JsonPrimitive(it) } ?: m.remove("effort")
        // The bindings are written only when no explicit provider is set.
        if (connectedServices != null && provider == null) {
            // Only one of provider or bindings is written, never both. With a provider set, the
            // bindings are dropped on write even though account still reads them in memory.
            m["connectedServices"] = connectedServices
        } else {
            m.remove("connectedServices")
        }
        if (provider != null) m["provider"] = jsonOf("key" to provider.key) else m.remove("provider")
        return JsonObject(m)
    }

    /** The account chosen from the connected-services bindings. */
    val account: ConnectedAccounts.Choice?
        get() = ConnectedAccounts.choiceOf(connectedServices?.get("bindingsByServiceId").obj)
}
