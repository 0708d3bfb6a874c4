/*
 * Lists the games offered for play on the games showcase as enum entries. Each entry has a title,
 * a subtitle, a board kind or table kind, achievement ids, and three ARGB color values named top,
 * mid and bottom. Board games map to their matching table rules through boardTable. The companion
 * lookups find an entry by board kind, table kind or enum name.
 */
package com.zenmerex.app.ui.games

import com.zenmerex.app.core.games.GameKind
import com.zenmerex.app.core.games.tables.TableRules

/**
 * Строки “Играть” на витрине игр.
 */
enum class PlayGame(
    val title: String,
    val sub: String,
    val board: GameKind?,
    val table: TableRules.Kind?,
    val ready: Boolean,
    val achievements: List<String>,
    val top: Long,
    val mid: Long,
    val bottom: Long,
) {
    /**
     * Chess and Draughts share the first-game achievement id; ready is true for all four entries.
     */
    Chess(
        title = "Шахматы",
        sub = "вдвоём · с другом или ассистентом",
        board = GameKind.Chess, table = null, ready = true,
        achievements = listOf("first-game", "chess-win", "beat-strong", "streak-5"),
        top = 0xFF7A60D0, mid = 0xFF3A2A78, bottom = 0xFF1E1640,
    ),
    Draughts(
        title = "Шашки",
        sub = "русские · вдвоём",
        board = GameKind.Draughts, table = null, ready = true,
        achievements = listOf("first-game", "checkers-win", "rout", "white-flag"),
        top = 0xFFF6A84E, mid = 0xFFC05A1C, bottom = 0xFF6E2E0A,
    ),
    /**
     * The title comes from the table kind, so renaming that kind renames this entry too.
     */
    TwentyOne(
        title = TableRules.Kind.TwentyOne.title, sub = "до 20 · 2–4 игрока",
        board = null, table = TableRules.Kind.TwentyOne, ready = true,
        achievements = listOf("twentyone-win", "twentyone-dry", "twentyone-comeback"),
        top = 0xFF2FC47E, mid = 0xFF13804F, bottom = 0xFF0A4A2E,
    ),
    Durak(
        title = TableRules.Kind.Durak.title,
        sub = "подкидной и переводной · 2–6 игроков",
        board = null, table = TableRules.Kind.Durak, ready = true,
        achievements = listOf("durak-win", "durak-transfer", "durak-big", "durak-epaulets"),
        top = 0xFFE2566C, mid = 0xFFA8283F, bottom = 0xFF5A1020,
    );

    /** Правила стола, соответствующие игре с собственной доской. */
    val boardTable: TableRules.Kind? get() = when (board) {
        // These mappings let of(TableRules.Kind) resolve TableRules.Kind.Chess and
        // TableRules.Kind.Draughts to board entries.
        GameKind.Chess -> TableRules.Kind.Chess
        GameKind.Draughts -> TableRules.Kind.Draughts
        null -> null
    }

    companion object {
        /**
         * Throws NoSuchElementException if no entry has this board kind.
         */
        fun of(kind: GameKind): PlayGame = entries.first { it.board == kind }
        /**
         * Matches either a card table kind or a board game's mapped table kind; for example,
         * TableRules.Kind.Chess gives Chess. A kind with no match throws NoSuchElementException.
         */
        fun of(kind: TableRules.Kind): PlayGame = entries.first { it.table == kind || it.boardTable == kind }

        /** Строка по имени; неизвестный ключ — `null`. */
        fun of(key: String?): PlayGame? = entries.firstOrNull { it.name == key }
    }
}
