package com.zenmerex.app.core.assistants

/** Где остаётся бейдж: где оставили или в ближайшем углу. */
enum class PresenceStand(val key: String, val title: String) {
    Left("left", "где оставили"),
    Corner("corner", "в ближайшем углу");

    companion object {
        /**
         * A null or unknown key falls back to Left.
         */
        infix fun of(key: String?): PresenceStand = entries.firstOrNull { it.key == key } ?: Left
    }
}
