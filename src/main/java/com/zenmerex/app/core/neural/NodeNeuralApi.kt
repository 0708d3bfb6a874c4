package com.zenmerex.app.core.neural

import com.zenmerex.app.core.model.ModelInfo
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.JsonElement

/**
 * The app → node Neural interface: catalog, provider key, models and usage,
 * all over machine RPC.
 */
object NodeNeuralApi {

    private const val CATALOG = "zenmerex.neural.catalog"
    private const val PROVIDER_SET = "zenmerex.neural.provider.set"

    /** Live provider catalog; null on error. */
    suspend fun catalog(client: HappierClient, machineId: String): NodeNeural? =
        runCatching { NodeNeural.from(client.machineRpc(machineId, CATALOG, jsonOf(), 15_000)) }
            .getOrNull()

    /** Pushes a provider API key to the node; true when the node replies ok. */
    suspend fun setKey(client: HappierClient, machineId: String, key: String, apiKey: String): Boolean {
        // Unlike the other calls, this one has no runCatching, so an RPC failure reaches the
        // caller instead of returning false. Only apiKey is trimmed; key is sent as given.
        val reply = client.machineRpc(
            machineId, PROVIDER_SET,
            jsonOf("key" to key, "apiKey" to apiKey.trim()),
            timeoutMs = 20_000,
        )
        // A missing or non-true ok counts as failure.
        return reply["ok"].bool == true
    }

    private const val PROVIDER_MODELS = "zenmerex.neural.provider.models"

    /**
     * Model menu for one key, fetched via the node; empty on error or a
     * non-ok reply.
     */
    suspend fun models(client: HappierClient, machineId: String, key: String): List<ModelInfo> {
        // A thrown RPC failure and a non-ok reply both give an empty menu, the same as a provider
        // with no models.
        val reply = runCatching {
            client.machineRpc(machineId, PROVIDER_MODELS, jsonOf("key" to key), timeoutMs = 25_000)
        }.onFailure { if (it is CancellationException) throw it }.getOrNull() ?: return emptyList()
        if (reply["ok"].bool != true) return emptyList()
        // Only id and name are kept; the other ModelInfo fields are left null and empty.
        return NeuralCatalog.models(reply["models"]).map { ModelInfo(it.id, it.name, null, emptyList()) }
    }

    private const val PROVIDER_USAGE = "zenmerex.neural.provider.usage"

    /**
     * Provider-reported limits via the node; null on error or a non-ok reply.
     */
    suspend fun usage(
        client: HappierClient, machineId: String, key: String,
    ): List<com.zenmerex.app.core.accounts.LimitCards.ServiceReading>? {
        // A thrown RPC failure and a non-ok reply both give null.
        val reply = runCatching {
            client.machineRpc(machineId, PROVIDER_USAGE, jsonOf("key" to key), timeoutMs = 25_000)
        }.getOrNull() ?: return null
        if (reply["ok"].bool != true) return null
        return com.zenmerex.app.core.accounts.LimitCards.readings(reply["readings"])
    }
}
