package com.zenmerex.app.core.grants

/**
 * The look actually drawn at a seat. The carried ids are names, not
 * evidence: an exclusive item is worn only when one of the seat's grants
 * names it and checks out for the account; without proof it falls back to
 * the client's own default. Standard items carry no authorization, so
 * they're shown.
 */
suspend fun GrantBook.shown(look: SeatLook?, account: String): ShownLook {
    if (look == null) return ShownLook.DEFAULT
    suspend fun pick(id: String?, kind: CosmeticKind): Cosmetic {
        val c = CosmeticCatalog.of(id)
        // An unknown id, or an id of another kind in this slot, draws the slot's default instead
        // of failing.
        if (c == null || c.kind != kind) return CosmeticCatalog.defaultOf(kind)
        if (!c.exclusive) return c
        // A grant naming the item proves nothing alone; check must also pass for this account and
        // item.
        val proven = look.grants.any { g ->
            GrantTokens.read(g)?.item == c.id && check(g, account, c.id) != null
        }
        return if (proven) c else CosmeticCatalog.defaultOf(kind)
    }
    return ShownLook(
        deck = pick(look.cards, CosmeticKind.Deck),
        cloth = pick(look.cloth, CosmeticKind.Cloth),
        draughts = pick(look.draughts, CosmeticKind.Draughts),
        chess = pick(look.chess, CosmeticKind.Chess),
    )
}
