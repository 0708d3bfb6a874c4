package com.zenmerex.app.ui.games

import java.util.HashMap

/** The last ply noted per game id. */
internal object GameSeen {
    // One map across game ids; entries last the app session.
    private val plies = HashMap<String, Int>()
    fun ply(id: String): Int? = plies[id]
    /**
     * This replaces any earlier ply for the id, even a higher one.
     */
    fun note(id: String, ply: Int) {
        plies[id] = ply
    }
}
