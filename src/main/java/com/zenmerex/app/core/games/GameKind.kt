package com.zenmerex.app.core.games

/** Which board a game is played on. */
enum class GameKind(val key: String, val title: String) {
    Chess("chess", "Шахматы"),
    Draughts("draughts", "Шашки");

    companion object {
        /**
         * Returns null for a null or unknown key; keys must match exactly, case included.
         */
        fun of(key: String?) = entries.firstOrNull { it.key == key }
    }
}
