/*
 * Two incoming modes keyed by stored strings, plus a set of plan call kinds.
 */
package com.zenmerex.app.core.assistants

enum class PresenceIncoming(val key: String, val title: String) {
    Off("off", "никогда"),
    Agreed("agreed", "по уговору");

    companion object {
        /**
         * A null or unknown key resolves to Agreed, not Off.
         */
        fun of(key: String?): PresenceIncoming = entries.firstOrNull { it.key == key } ?: Agreed

        /** Плановые виды вызовов. */
        val PLAN_KINDS = setOf("at", "before", "due")
    }
}
