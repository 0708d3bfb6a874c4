package com.zenmerex.app.core.accounts

import com.zenmerex.app.core.neural.NeuralCatalog

/**
 * An account service: WHICH agent it belongs to + HOW it connects (subscription vs
 * API key). Stable id = the relay profile provider id
 * (`claude-subscription`|`anthropic`|`openai-codex`|`openai` for the named services,
 * the catalog relay id for the rest). Equality and hashing go by id only.
 */
class AccountService private constructor(
    val id: String,
    val agentId: String,
    val subscription: Boolean,
    val kindTitle: String,
    val addable: Boolean,
) {
    override fun equals(other: Any?): Boolean = other is AccountService && other.id == id
    override fun hashCode(): Int = id.hashCode()
    override fun toString(): String = id

    companion object {
        val claudeSubscription = AccountService("claude-subscription", "claude", true, "Подписка Claude", true)
        val anthropic = AccountService("anthropic", "claude", false, "Ключ API Anthropic", true)
        val codex = AccountService("openai-codex", "codex", true, "Подписка ChatGPT", true)
        val OpenAi = AccountService("openai", "codex", false, "Ключ API OpenAI", true)

        private val NAMED = listOf(claudeSubscription, anthropic, codex, OpenAi)

        /** The named services followed by catalog services whose relay id is not already named. */
        val entries: List<AccountService> by lazy {
            // Named services come first, so the firstOrNull lookups below prefer them. A catalog
            // service is dropped if its relay id matches a named one, and catalog services are
            // never subscription or addable.
            NAMED + NeuralCatalog.accountServices
                .filter { svc -> NAMED.none { it.id == svc.relayId } }
                .map { svc -> AccountService(svc.relayId, svc.agentId, subscription = false, kindTitle = "Аккаунт ${svc.title}", addable = false) }
        }

        /**
         * Returns null for a null or unknown id.
         */
        fun of(id: String?): AccountService? = entries.firstOrNull { it.id == id }

        fun forAgent(agentId: String): List<AccountService> = entries.filter { it.agentId == agentId }

        fun subscriptionOf(agentId: String): AccountService? =
            entries.firstOrNull { it.agentId == agentId && it.subscription }

        /**
         * Catalog services are not addable, so only Anthropic or OpenAi can match; other agents
         * get null.
         */
        fun keyOf(agentId: String): AccountService? =
            entries.firstOrNull { it.agentId == agentId && !it.subscription && it.addable }
    }
}
