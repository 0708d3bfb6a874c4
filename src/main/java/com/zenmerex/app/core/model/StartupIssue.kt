package com.zenmerex.app.core.model

import kotlinx.serialization.json.JsonObject

/**
 * Startup failures the app can name, each with a title and an optional remediation action.
 */
enum class StartupIssue(
    val code: String,
    val title: String,
    val action: String?,
) {
    Cage("sandbox_not_configured", "Песочница не настроена", "Настроить"),
    Copy("subscription_copy_unreadable", "Рабочая копия подписки повреждена", "Починить"),
    Other("runtime_start_failed", "Не удалось запустить агента на компьютере", null),
    ;

    /** Failed primary-session record carrying this issue's code. */
    fun record(): JsonObject = jsonOf(
        "v" to 1,
        "scope" to "primary_session",
        "status" to "failed",
        "source" to "dependency_failure",
        "code" to code,
        "occurredAt" to System.currentTimeMillis(),
    )

    companion object {
        /**
         * Resolves an issue from its stable code, or else from the wording of a known error message.
         */
        fun of(message: String?): StartupIssue? {
            // A null message gives null, not `Other`.
            message ?: return null
            // An exact code match takes priority over the message text, so a stored code always
            // resolves to its issue.
            entries.firstOrNull { it.code == message }?.let { return it }
            return when {
                // Both fragments must appear together. Text matching never yields `Other`; only
                // its exact code does.
                message.contains("hacage.exe") && message.contains("missing") -> Cage
                // All three conditions must hold, and either history file name is enough.
                message.contains("Connected services resolution failed") &&
                    message.contains("materialized") &&
                    (message.contains("history.jsonl") || message.contains("session_index.jsonl")) -> Copy
                else -> null
            }
        }
    }
}
