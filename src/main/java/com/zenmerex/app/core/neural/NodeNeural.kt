package com.zenmerex.app.core.neural

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getStr
import kotlinx.serialization.json.JsonElement

/**
 * The node's agents and providers, and where each agent is stated.
 */
data class NodeNeural(
    val agents: List<NodeAgent>,
    val providers: List<NodeProvider>,
) {
    /** An agent the node knows. */
    data class NodeAgent(
        val id: String,
        val pluginId: String,
        val title: String,
        /** Whether the agent runs. */
        val runs: Boolean,
        /** Where it is stated. */
        val places: NeuralPlaces,
    )

    /** A provider the node carries and what it presently demands. */
    data class NodeProvider(
        val key: String,
        val name: String,
        val kind: String,
        val keyUrl: String?,
        val keyRequired: Boolean,
        val hasKey: Boolean,
        val addressRequired: Boolean,
        val hasAddress: Boolean,
        val models: List<NeuralCatalog.Model>,
        /** What it carries: which agent, over which protocol, stated where. */
        val carriers: List<Carrier>,
        /** Whether the node has a meter on this provider. */
        val usage: Boolean = false,
    ) {
        /** True when every required key and address is present. */
        val ready: Boolean
            get() = (hasKey || !keyRequired) && (hasAddress || !addressRequired)

        /**
         * The first match wins, so providersFor tests only the first carrier's places when a
         * provider lists the same agent twice.
         */
        fun carrier(agentId: String): Carrier? =
            carriers.firstOrNull { it.agentId == agentId }
    }

    /** One way through a provider. */
    data class Carrier(
        val agentId: String,
        /** The protocol used; empty when the payload names none. */
        val protocol: String,
        val places: NeuralPlaces,
    )

    /** Ids of the agents stated in groups, or null when there are none. */
    fun groupAgents(): List<String>? =
        agents.filter { it.places.group }.map { it.id }.takeIf { it.isNotEmpty() }

    /**
     * Ids of the running agents stated in `place`.
     *
     * When no agent declares any place at all, every running agent counts
     * as stated everywhere.
     */
    fun agentsIn(place: (NeuralPlaces) -> Boolean): List<String> {
        // Only chat, cage, group and games count as declaring a place. If no agent sets any of the
        // four, every running agent is returned whatever `place` tests.
        val declared = agents.any { it.places.chat || it.places.cage || it.places.group || it.places.games }
        // Agents that don't run are always dropped, even when nothing is declared.
        return agents.filter { it.runs && (!declared || place(it.places)) }.map { it.id }
    }

    /** The providers that carry `agentId` in `place`. */
    fun providersFor(agentId: String, place: (NeuralPlaces) -> Boolean): List<NodeProvider> =
        providers.filter { p -> p.carrier(agentId)?.let { place(it.places) } == true }

    companion object {
        /** Null unless the payload's `ok` is true. */
        fun from(json: JsonElement?): NodeNeural? {
            // A missing or non-true `ok` gives null, not an empty NodeNeural.
            if (json.get("ok")?.getBool() != true) return null

            // Entries without a string `id` are skipped. A missing `runs` reads as false and a
            // missing title falls back to the id.
            val agents = json.get("agents")?.getArr().orEmpty().mapNotNull { a ->
                val id = a.get("id")?.getStr() ?: return@mapNotNull null
                NodeAgent(
                    id = id,
                    pluginId = a.get("pluginId")?.getStr().orEmpty(),
                    title = a.get("title")?.getStr() ?: id,
                    runs = a.get("runs")?.getBool() == true,
                    places = NeuralPlaces.from(a.get("places")),
                )
            }

            // Providers without a string `key` are dropped. The name falls back to the key, the
            // kind to "frontier", and absent flags read as false.
            val providers = json.get("providers")?.getArr().orEmpty().mapNotNull { p ->
                val key = p.get("key")?.getStr() ?: return@mapNotNull null
                NodeProvider(
                    key = key,
                    name = p.get("name")?.getStr() ?: key,
                    kind = p.get("kind")?.getStr() ?: "frontier",
                    keyUrl = p.get("keyUrl")?.getStr(),
                    keyRequired = p.get("keyRequired")?.getBool() == true,
                    hasKey = p.get("hasKey")?.getBool() == true,
                    addressRequired = p.get("addressRequired")?.getBool() == true,
                    hasAddress = p.get("hasAddress")?.getBool() == true,
                    models = NeuralCatalog.models(p.get("models")),
                    carriers = p.get("carriers")?.getArr().orEmpty().mapNotNull { c ->
                        val agentId = c.get("agentId")?.getStr() ?: return@mapNotNull null
                        // Only carriers with a string `agentId` get here. A missing protocol
                        // becomes the empty string.
                        Carrier(
                            agentId = agentId,
                            protocol = c.get("protocol")?.getStr().orEmpty(),
                            places = NeuralPlaces.from(c.get("places")),
                        )
                    },
                    usage = p.get("usage")?.getBool() == true,
                )
            }

            return NodeNeural(agents, providers)
        }
    }
}
