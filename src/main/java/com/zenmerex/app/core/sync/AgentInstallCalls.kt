package com.zenmerex.app.core.sync

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The production [AgentInstall.Calls]: forwards each call to
 * [HappierClient.machineRpc], bound to one machine.
 */
internal class AgentInstallCalls(
    private val client: HappierClient,
    private val machineId: String,
) : AgentInstall.Calls {
    /**
     * Every call goes to the machine fixed at construction, with the method, params and timeout
     * passed through unchanged.
     */
    override suspend fun call(method: String, params: JsonObject, timeoutMs: Long): JsonElement =
        client.machineRpc(machineId, method, params, timeoutMs)
}
