package com.zenmerex.app.core.term

import com.zenmerex.app.core.sync.AgentTools

/**
 * Намерение для вкладки терминала: открыть шелл (по умолчанию) или выполнить
 * команду (вход в модельную подписку агента). [key] различает вкладки,
 * `title` — имя вкладки, `hint` — подсказка к команде.
 */
data class TerminalLaunch(
    val machineId: String,
    val key: String,
    val title: String,
    val command: String? = null,
    val hint: String? = null,
) {
    /** Id агента, с которым открыт вход в подписку (null — это не вход). */
    val signInAgent: String?
        get() = key.takeIf { it.startsWith(SIGN_IN) }?.removePrefix(SIGN_IN)

    companion object {
        // signInAgent strips this prefix from key, so sign-in tabs are told apart from the shell
        // tab and each agent gets its own tab. For example, key "zenmerex:sign-in:codex" gives
        // "codex".
        private const val SIGN_IN = "zenmerex:sign-in:"

        /** Обычный шелл — вкладка по умолчанию. */
        fun shell(machineId: String) = TerminalLaunch(
            machineId = machineId, key = "zenmerex:shell", title = "Терминал",
        )

        /**
         * Команда входа в подписку агента. Для gemini задаётся `NO_BROWSER=true`,
         * чтобы CLI напечатал ссылку, а не открывал браузер на хосте. Null — если
         * агента нет в каталоге или у него нет команды версии.
         */
        fun signIn(
            machineId: String,
            agentId: String,
            agentTitle: String,
            windows: Boolean,
        ): TerminalLaunch? {
            // The pair holds the command first and the hint second. On Windows, cmd's "set" is
            // written with "&&" right after the value, because a space before "&&" would become
            // part of the value.
            val spec = when (agentId) {
                "claude" -> "claude auth login --claudeai" to
                    "Откройте ссылку, войдите в Claude и вставьте сюда код со страницы — кнопка «Вставить»."
                "gemini" -> (if (windows) "set NO_BROWSER=true&& gemini --skip-trust"
                                    else "NO_BROWSER=true gemini --skip-trust") to
                    "Выберите «Sign in with Google», откройте ссылку и вставьте сюда код со страницы."
                "opencode" -> "opencode auth login" to
                    "Выберите сервис стрелками и Enter, дальше — по подсказкам."
                "kimi" -> "kimi login" to
                    "Откройте ссылку и подтвердите вход — Kimi войдёт сам."
                "qwen" -> "qwen" to
                    "Qwen Code сам начнёт вход в подписку Qwen: откройте ссылку и войдите на chat.qwen.ai. Чтобы работать по ключу API, нажмите Esc и введите /auth."
                "codex" -> "codex login --device-auth" to
                    "Откройте ссылку и введите на странице код из терминала — Codex войдёт сам."
                else -> {
                    // Запускаем сам CLI из каталога (команда версии без " --version");
                    // null, если агента нет в каталоге или у него нет команды версии.
                    val base = AgentTools.all.firstOrNull { it.id == agentId }
                        ?.versionCommand?.removeSuffix(" --version") ?: return null
                    // Only a trailing " --version" is removed. A version command without it runs
                    // as a whole.
                    base to "Программа сама попросит войти — следуйте её подсказкам; ссылку откройте здесь или на телефоне."
                }
            }
            // The key uses agentId rather than agentTitle, so signInAgent returns the id while the
            // tab shows the title.
            return TerminalLaunch(
                machineId = machineId,
                key = SIGN_IN + agentId,
                title = "Вход в $agentTitle",
                command = spec.first,
                hint = spec.second,
            )
        }
    }
}
