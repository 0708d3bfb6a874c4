/*
 * Four item kinds; each key matches the id prefix used in the catalog.
 */
package com.zenmerex.app.core.grants

/** Виды косметических предметов. */
enum class CosmeticKind(val key: String) {
    Deck("deck"),
    Cloth("cloth"),
    Draughts("draughts"),
    Chess("chess"),
}
