/*
 * Puts a board game view and a card table view behind one interface that gives whose turn it is
 * and a time to sort by.
 */
package com.zenmerex.app.ui.games

import com.zenmerex.app.core.games.GameView
import com.zenmerex.app.core.games.tables.TableView

internal sealed interface Going {
    val myTurn: Boolean
    val at: Long

    class Board(val v: GameView) : Going {
        override val myTurn: Boolean get() = v.myTurn
        /**
         * Uses the time of the result once one exists, otherwise the last update time.
         */
        override val at: Long get() = v.game.result?.at ?: v.game.updatedAt
    }

    class Table(val v: TableView) : Going {
        override val myTurn: Boolean get() = v.myTurn
        override val at: Long get() = v.table.result?.at ?: v.table.updatedAt
    }
}
