package com.zenmerex.app.core.games

// GameScore — a win/draw/loss tally for one companion, keyed by assistant id.
internal data class GameScore(val won: Int = 0, val drawn: Int = 0, val lost: Int = 0) {
    val total: Int get() = won + drawn + lost

    companion object {
        // Each decided game is tallied, from the human's side, against the assistant playing the other side.
        fun byAssistant(games: Collection<GameItem>): Map<String, GameScore> {
            // Assistants keep first-seen order.
            val out = LinkedHashMap<String, GameScore>()
            for (g in games) {
                val r = g.result ?: continue
                val me = g.humanSide ?: continue
                // Games are skipped unless decided, with a human side, and with an assistant on
                // the opposing side.
                val key = g.player(me.other).assistant ?: continue
                val s = out[key] ?: GameScore()
                out[key] = when (r.winner) {
                    // A null winner counts as a draw.
                    null -> s.copy(drawn = s.drawn + 1)
                    me -> s.copy(won = s.won + 1)
                    else -> s.copy(lost = s.lost + 1)
                }
            }
            return out
        }
    }
}
