/*
 * Holds a fixed catalog of cosmetic items grouped by kind, and answers three questions about it:
 * which item has a given id, which item is the default for each kind, and which items a player may
 * pick given the ids they own. Id lookups go through a map built once from the full list. So an
 * item can be found by id only if it appears in that list.
 */
package com.zenmerex.app.core.grants

object CosmeticCatalog {

    // ── Колоды ─────────────────────────────────────────────────────────
    val CLASSIC_DECK = Cosmetic("deck:classic", CosmeticKind.Deck, "Классическая", short = "Классика")
    /**
     * This item is exclusive, so choosable offers it only when "deck:founder" is in the owned set.
     */
    val FOUNDER_DECK = Cosmetic(
        "deck:founder", CosmeticKind.Deck, "Полночь", exclusive = true,
        short = "Полночь", note = "колода основателя",
    )
    val ZENMEREX_DECK = Cosmetic(
        "deck:zenmerex", CosmeticKind.Deck, "Колода ZenmeRex",
        short = "ZenmeRex",
    )

    // ── Сукно стола ────────────────────────────────────────────────────
    val GREEN_CLOTH = Cosmetic("cloth:green", CosmeticKind.Cloth, "Зелёное сукно", short = "Зелёное")
    val EMERALD_CLOTH = Cosmetic("cloth:emerald", CosmeticKind.Cloth, "Изумрудное сукно", short = "Изумруд")
    val BURGUNDY_CLOTH = Cosmetic("cloth:burgundy", CosmeticKind.Cloth, "Сукно бордо", short = "Бордо")
    val BLUE_CLOTH = Cosmetic("cloth:blue", CosmeticKind.Cloth, "Синее сукно", short = "Ночное")
    val GRAPHITE_CLOTH = Cosmetic("cloth:graphite", CosmeticKind.Cloth, "Графитовое сукно", short = "Графит")

    // ── Шашки и шахматы ────────────────────────────────────────────────
    val CLASSIC_DRAUGHTS = Cosmetic(
        "draughts:classic", CosmeticKind.Draughts, "Классика",
        note = "фарфор и чёрный лак",
    )
    val WOOD_DRAUGHTS = Cosmetic(
        "draughts:wood", CosmeticKind.Draughts, "Дерево",
        note = "клён и орех",
    )
    val GOLD_DRAUGHTS = Cosmetic(
        "draughts:gold", CosmeticKind.Draughts, "Золото", exclusive = true,
        note = "10 побед в шашках",
    )

    val CLASSIC_CHESS = Cosmetic("chess:classic", CosmeticKind.Chess, "Классика", note = "фарфор и чёрный лак")
    val WOOD_CHESS = Cosmetic("chess:wood", CosmeticKind.Chess, "Дерево", note = "клён и орех")
    val GOLD_CHESS = Cosmetic("chess:gold", CosmeticKind.Chess, "Золото", exclusive = true, note = "мат за 20 ходов")

    /** Весь каталог. */
    val all = listOf(
        CLASSIC_DECK, FOUNDER_DECK, ZENMEREX_DECK,
        GREEN_CLOTH, EMERALD_CLOTH, BURGUNDY_CLOTH, BLUE_CLOTH, GRAPHITE_CLOTH,
        CLASSIC_DRAUGHTS, WOOD_DRAUGHTS, GOLD_DRAUGHTS,
        CLASSIC_CHESS, WOOD_CHESS, GOLD_CHESS,
    )

    /**
     * Built once from all. If two items shared an id, associateBy would keep the one that comes
     * later in the list.
     */
    private val byId = all.associateBy { it.id }

    /**
     * Returns null both for a null id and for an id that is not in the catalog; for example,
     * of("deck:unknown") is null.
     */
    fun of(id: String?): Cosmetic? = id?.let { byId[it] }

    /** Предмет по умолчанию для данного вида. */
    fun defaultOf(kind: CosmeticKind): Cosmetic = when (kind) {
        // Every default is a non-exclusive item, so choosable for the same kind always includes
        // it, even when the owned set is empty.
        CosmeticKind.Deck -> CLASSIC_DECK
        CosmeticKind.Cloth -> GREEN_CLOTH
        CosmeticKind.Draughts -> CLASSIC_DRAUGHTS
        CosmeticKind.Chess -> CLASSIC_CHESS
    }

    /**
     * Предметы данного вида, которые можно выбрать: обычные, плюс
     * эксклюзивные, чей id есть в [owned].
     */
    fun choosable(kind: CosmeticKind, owned: Set<String>): List<Cosmetic> =
        all.filter { it.kind == kind && (!it.exclusive || it.id in owned) }
}
