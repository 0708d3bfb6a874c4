package com.zenmerex.app.core.sync

import com.zenmerex.app.core.auth.ServerMove

/**
 * Настройка распознавания голоса. Создаётся из полей UI и аккаунта.
 */
data class SttConfig(val baseUrl: String, val apiKey: String?, val model: String?) {
    companion object {
        /** Origin без пути и регистра. */
        fun origin(url: String): String {
            // Only the scheme and host with port are kept, lowercased; without "://" the scheme
            // part is empty.
            val lower = ServerMove.current(url.trim()).lowercase()
            return lower.substringBefore("://", "") + "://" +
                lower.substringAfter("://").substringBefore('/').substringBefore('?').substringBefore('#')
        }

        /**
         * Ключ аккаунта используется только для того же origin. Свой ключ важнее ключа аккаунта.
         */
        fun resolve(
            url: String, key: String, model: String?,
            fromAccount: SttConfig?, default: String
        ): SttConfig {
            val base = ServerMove.current(url.ifBlank { fromAccount?.baseUrl ?: default })
            // The account key is used only when its baseUrl has the same origin as the chosen
            // base.
            val imported = fromAccount?.takeIf { origin(it.baseUrl) == origin(base) }?.apiKey.orEmpty()
            // A blank own key falls back to the imported one; if both are blank, apiKey is null.
            return SttConfig(base, key.ifBlank { imported }.ifBlank { null }, model)
        }
    }
}
