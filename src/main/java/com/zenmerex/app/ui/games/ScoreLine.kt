/*
 * Holds one player's win and loss tallies per game. total adds every win and loss, and words
 * renders the tallies as, for example, Chess 3:1 · Durak 0:2.
 */
package com.zenmerex.app.ui.games

data class ScoreLine(
    val key: String,
    val name: String,
    val human: Boolean,
    val person: String?,
    val pack: String?,
    val byGame: List<Pair<String, Pair<Int, Int>>>,  // game title → (wins, losses)
) {
    val total get() = byGame.sumOf { it.second.first + it.second.second }
    val words get() = byGame.joinToString(" · ") { (g, s) -> "$g ${s.first}:${s.second}" }
}
