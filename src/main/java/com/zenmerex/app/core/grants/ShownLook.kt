package com.zenmerex.app.core.grants

/** What is on show: the equipped deck and cloth plus both boards.
 *  Boards default to classic. */
data class ShownLook(
    val deck: Cosmetic,
    val cloth: Cosmetic,
    val draughts: Cosmetic = CosmeticCatalog.CLASSIC_DRAUGHTS,
    val chess: Cosmetic = CosmeticCatalog.CLASSIC_CHESS,
) {
    /** The set name of one board. Cosmetic ids are `kind:id`; this is
     *  the part after the colon. */
    fun setOf(draughtsBoard: Boolean): String =
        (if (draughtsBoard) draughts else chess).id.substringAfter(':')

    companion object {
        // Boards take the classic defaults from the constructor.
        val DEFAULT = ShownLook(CosmeticCatalog.CLASSIC_DECK, CosmeticCatalog.GREEN_CLOTH)
    }
}
