package com.zenmerex.app.core.assistants

/**
 * The launcher's backdrop under the avatar. Unknown keys fall back to [Light].
 */
enum class PresenceBackdrop(val key: String, val title: String) {
    Light("light", "Свет"),
    Clear("clear", "Без фона"),
    ;

    companion object {
        /**
         * A null or unknown key, such as "dark", yields Light.
         */
        fun of(key: String?): PresenceBackdrop = entries.firstOrNull { it.key == key } ?: Light
    }
}
