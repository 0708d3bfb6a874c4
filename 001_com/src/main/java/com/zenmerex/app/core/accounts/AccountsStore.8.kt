package com.zenmerex.app.core.accounts

import com.zenmerex.app.core.model.ProviderUsage
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class AccountsStore(
    private val usage: StateFlow<Map<String, ProviderUsage>>,
) {

    /**
     * Every member except machineKey suspends, so callers must run inside a coroutine.
     */
    interface Api {
        val machineKey: ByteArray
        suspend fun refreshProfile()
        suspend fun updateSettings(transform: (JsonObject) -> JsonObject)
        /**
         * The public key is passed already encoded as base64url text, not raw bytes.
         */
        suspend fun codexDeviceStart(publicKeyB64Url: String): JsonElement
        suspend fun codexDevicePoll(transactionId: String): JsonElement
        suspend fun putCredential(
            serviceId: String, profileId: String, body: JsonObject,
        ): JsonElement
        suspend fun deleteCredential(
            serviceId: String, profileId: String, revision: String, cleanupGroups: Boolean,
        )
        suspend fun group(serviceId: String, groupId: String): JsonElement
        suspend fun createGroup(serviceId: String, body: JsonObject): JsonElement
        suspend fun patchGroup(serviceId: String, groupId: String, body: JsonObject): JsonElement
        suspend fun addMember(serviceId: String, groupId: String, body: JsonObject): JsonElement
        suspend fun patchMember(
            serviceId: String, groupId: String, profileId: String, body: JsonObject,
        ): JsonElement
        suspend fun usage(serviceId: String, profileId: String, agentId: String): ProviderUsage?
        suspend fun switchChat(
            machineId: String, sessionId: String, agentId: String, bindings: JsonObject,
        ): JsonElement
    }

    /**
     * One device-login attempt. Its transactionId is what codexDevicePoll takes. keys is internal,
     * so code outside this module sees the other fields but not the exchange keys.
     */
    data class CodexDevice(
        val transactionId: String,
        val userCode: String,
        val verificationUrl: String,
        val intervalMs: Long,
        internal val keys: ConnectedAccounts.ExchangeKeys,
    )
}
