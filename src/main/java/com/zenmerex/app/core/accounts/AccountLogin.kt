package com.zenmerex.app.core.accounts

import com.zenmerex.app.core.crypto.AccountScoped
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The pieces of an account login that go to the server: key checks, the sealed body, error texts. */
object AccountLogin {
    /** Why [key] cannot be a key of [service], or null when it looks usable. */
    fun keyProblem(service: AccountService, key: String): String? = when {
        key.isBlank() -> "Вставьте ключ"
        key.any { it.isWhitespace() } -> "В ключе не должно быть пробелов и переносов строк"
        service == AccountService.anthropic && !key.startsWith("sk-ant-") -> "Ключ Anthropic начинается с «sk-ant-»"
        service == AccountService.OpenAi && !key.startsWith("sk-") -> "Ключ OpenAI начинается с «sk-»"
        else -> null
    }

    /**
     * The upload body of a credential: the record sealed with the account key, so the server only
     * stores it. A reconnect names the revision it replaces.
     */
    fun credentialBody(credential: JsonObject, machineKey: ByteArray, revision: String?, isReconnect: Boolean): JsonObject =
        buildJsonObject {
            put("sealed", AccountScoped.seal(credential, machineKey, AccountScoped.KIND_CONNECTED_SERVICE_CREDENTIAL))
            if (isReconnect && revision != null) put("expectedRevision", revision)
        }

    /** The text for a failed account-manager call: known codes, the provider's HTTP status, else [fallback]. */
    fun errorText(code: String?, fallback: String, providerStatus: Int? = null): String = when {
        code == "not_found" || code == "not-found" -> "Этого аккаунта уже нет — обновите список"
        code == "revision_mismatch" || code == "conflict" -> "Аккаунт только что изменился — попробуйте ещё раз"
        providerStatus == 401 || providerStatus == 403 -> "Провайдер не принял ключ или вход"
        providerStatus == 429 -> "Провайдер просит подождать — попробуйте позже"
        else -> fallback
    }
}
