package com.zenmerex.app.core.games

/** Результат пересчёта всей цепочки [GameMove] с самого начала партии. */
data class Replay(
    val kind: GameKind,
    val positions: List<GamePosition>,
    val played: List<GameMove>,
    val moves: List<GameMove>,
    val end: GameEnd?,
    val brokenAt: Int?,
) {
    /**
     * Throws NoSuchElementException when positions is empty, because nothing here guarantees a
     * start position.
     */
    val last: GamePosition get() = positions.last()

    /** Сыгранные полуходы как текст в порядке партии. */
    val texts: List<String> get() = played.map { it.text }
}
