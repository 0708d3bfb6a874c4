/*
 * Turns the bundled list of plugin manifest JSON texts into agents, providers and account
 * services, and answers lookups against them. Agents and providers are built together in one lazy
 * pass on first use. Lookups scan those cached lists in manifest order, so the first match wins.
 * Account services come from a second lazy pass over the same texts. Both passes send agent ids
 * through the alias map so they match backend ids.
 */
package com.zenmerex.app.core.neural

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getStr
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * Neural marketplace, readable on the device. Everything a manifest
 * declares (backend agents, providers with their API-key links, account
 * services) comes from the bundled [NEURAL_PLUGINS_JSON] snapshot.
 */
object NeuralCatalog {

    /** Plugin agent ids → backend agent ids. */
    private val BACKEND_ALIASES = mapOf("antigravity" to "agy")

    /**
     * id holds the id after aliasing, so a manifest agent "antigravity" is stored as "agy";
     * pluginId is the id of the manifest that declared it.
     */
    data class Agent(
        val pluginId: String,
        val id: String,
        val title: String,
        val cliTitle: String?,
        val binaryName: String?,
        val acceptsProtocols: List<String>,
    )

    data class Model(val id: String, val name: String)

    data class Provider(
        val pluginId: String,
        val id: String,
        val name: String,
        val kind: String,
        val websiteUrl: String?,
        val keyUrl: String?,
        val keyRequired: Boolean,
        val protocols: List<String>,
        val models: List<Model>,
    ) {
        // Key that provider() matches on; plugin "p" with provider "x" gives "p/x", so equal
        // provider ids from different plugins stay apart.
        val key: String get() = "$pluginId/$id"
        val local: Boolean get() = kind == "local"
    }

    data class AccountServiceInfo(
        val relayId: String,
        val agentId: String,
        val title: String,
        val usageIdentity: Boolean,
    )

    /**
     * Both lists come from one parse, so the first call to either getter pays the parsing cost and
     * both getters see the same snapshot.
     */
    private val parsed: Pair<List<Agent>, List<Provider>> by lazy {
        parse(NEURAL_PLUGINS_JSON)
    }

    fun getAgents(): List<Agent> = parsed.first
    fun getProviders(): List<Provider> = parsed.second

    /** Account services the bundled marketplace knows. */
    val accountServices: List<AccountServiceInfo> by lazy {
        accountServices(NEURAL_PLUGINS_JSON)
    }

    /**
     * Only the first entry in a manifest's agents array names the owning agent, and a manifest
     * without one adds nothing even if it lists connected accounts; unlike parse, no top-level id
     * is needed.
     */
    internal fun accountServices(texts: List<String>): List<AccountServiceInfo> {
        val out = mutableListOf<AccountServiceInfo>()
        for (text in texts) {
            val j = Json.parseToJsonElement(text)
            val agentId = j["agents"]?.getArr()?.firstOrNull()?.get("id")?.getStr() ?: continue
            val backendAgentId = BACKEND_ALIASES[agentId] ?: agentId
            // Entries without relayServiceId are dropped; when two entries share a relay id,
            // distinctBy keeps the first one seen.
            j["connectedAccounts"]?.getArr()?.forEach { s ->
                val relayId = s["relayServiceId"]?.getStr() ?: return@forEach
                out.add(
                    AccountServiceInfo(
                        relayId = relayId,
                        agentId = backendAgentId,
                        title = s["title"]?.getStr() ?: relayId,
                        usageIdentity = s["usageIdentity"]?.getBool() == true,
                    ),
                )
            }
        }
        // distinct by relayId
        return out.distinctBy { it.relayId }
    }

    /**
     * A null or unknown id finds nothing and gives null; ids must be given in their aliased form,
     * such as "agy".
     */
    fun agent(id: String?): Agent? = getAgents().firstOrNull { it.id == id }
    fun provider(key: String?): Provider? = getProviders().firstOrNull { it.key == key }
    /**
     * An unknown id is returned unchanged as its own title.
     */
    fun agentTitle(id: String): String = agent(id)?.title ?: id

    internal fun parse(texts: List<String>): Pair<List<Agent>, List<Provider>> {
        val agents = mutableListOf<Agent>()
        val providers = mutableListOf<Provider>()
        for (text in texts) {
            val j = Json.parseToJsonElement(text)
            // A manifest without a string id is skipped whole, agents and providers alike.
            val pluginId = j["id"]?.getStr() ?: continue
            j["agents"]?.getArr()?.forEach { a ->
                val id = a["id"]?.getStr() ?: return@forEach
                // The title falls back to the id before aliasing, so an untitled "antigravity"
                // agent gets id "agy" but title "antigravity"; protocol entries that are not
                // strings are dropped.
                agents.add(
                    Agent(
                        pluginId = pluginId,
                        id = BACKEND_ALIASES[id] ?: id,
                        title = a["title"]?.getStr() ?: id,
                        cliTitle = a["cli"]?.get("displayName")?.getStr(),
                        binaryName = a["cli"]?.get("binaryName")?.getStr(),
                        acceptsProtocols = a["providerRequirements"]
                            ?.get("acceptsProtocols")?.getArr()
                            ?.mapNotNull { it.getStr() } ?: emptyList(),
                    ),
                )
            }
            // A missing kind becomes "frontier"; keyRequired is true only when credential.required
            // is the boolean true; protocols collect each endpoint's protocol string and skip
            // endpoints without one.
            j["providers"]?.getArr()?.forEach { p ->
                val id = p["id"]?.getStr() ?: return@forEach
                providers.add(
                    Provider(
                        pluginId = pluginId,
                        id = id,
                        name = p["name"]?.getStr() ?: id,
                        kind = p["kind"]?.getStr() ?: "frontier",
                        websiteUrl = p["websiteUrl"]?.getStr(),
                        keyUrl = p["credential"]?.get("keyUrl")?.getStr(),
                        keyRequired = p["credential"]?.get("required")?.getBool() == true,
                        protocols = p["endpoints"]?.getArr()
                            ?.mapNotNull { it["protocol"]?.getStr() } ?: emptyList(),
                        models = models(p["models"]),
                    ),
                )
            }
        }
        return agents to providers
    }

    /**
     * Models without a string id are dropped, a missing name reuses the id, and a missing list
     * yields an empty list.
     */
    internal fun models(list: kotlinx.serialization.json.JsonElement?): List<Model> =
        list?.getArr()?.mapNotNull { m ->
            m["id"]?.getStr()?.let { Model(it, m["name"]?.getStr() ?: it) }
        } ?: emptyList()
}
