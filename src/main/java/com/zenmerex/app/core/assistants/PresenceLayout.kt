/*
 * On-screen assistant looks, each pairing a stored key with a display title.
 */
package com.zenmerex.app.core.assistants

/** Облик ассистента на экране. */
enum class PresenceLayout(val key: String, val title: String) {
    Pill("pill", "Таблетка"),
    Face("face", "Мордочка"),
    Comm("comm", "В рамке"),
    Radio("radio", "В кружке");

    companion object {
        /**
         * A null or unmatched key yields default, which is Pill unless the caller passes another.
         */
        fun of(key: String?, default: PresenceLayout = Pill): PresenceLayout =
            entries.firstOrNull { it.key == key } ?: default
    }
}
