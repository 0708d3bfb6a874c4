package com.zenmerex.desktop

import com.zenmerex.app.ui.onboarding.Onboarding

/**
 * Выбор сервера при подключении; сопоставляется с результатом `homeForSetup` из общего кода.
 */
enum class ServerChoice(
    val home: String,
) {

    ThisComputer("own"),
    ZenmeRexServer("ours"),
    ;

    /**
     * Throws if homeForSetup returns a value that matches no entry's home.
     */
    companion object {

        /** @param existingContour по умолчанию `false`. */
        fun of(chatsHome: String, existingContour: Boolean = false): ServerChoice =
            entries.first { it.home == Onboarding.homeForSetup(chatsHome, existingContour) }
    }
}
