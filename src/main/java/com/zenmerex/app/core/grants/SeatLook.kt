package com.zenmerex.app.core.grants

import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getObj
import com.zenmerex.app.core.model.getStr
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** How one seat looks: the chosen deck, cloth, and boards, plus the
 *  grant capsules it presented. */
data class SeatLook(
    val cards: String? = null,
    val cloth: String? = null,
    val grants: List<String> = emptyList(),
    val draughts: String? = null,
    val chess: String? = null,
) {
    fun toJson(): JsonObject = buildJsonObject {
        if (cards != null) put("cards", cards)
        if (cloth != null) put("cloth", cloth)
        if (draughts != null) put("draughts", draughts)
        if (chess != null) put("chess", chess)
        if (grants.isNotEmpty()) putJsonArray("grants") { for (t in grants) add(t) }
    }

    /** This look with [c] freshly equipped. Any grants already held for
     *  its category are replaced: a category carries one capsule.
     *  [grant] is kept only for exclusive cosmetics; others drop it. */
    fun with(c: Cosmetic, grant: String?): SeatLook {
        val keep = grants.filter {
            // A grant is dropped only when it decodes to an item of this category. Tokens that
            // fail to decode are kept, because the check compares against true.
            GrantTokens.read(it)?.item?.startsWith("${c.kind.key}:") != true
        }
        // Non-exclusive cosmetics never carry a capsule, so their grant is discarded even when one
        // is given.
        val held = if (c.exclusive && grant != null) keep + grant else keep
        return when (c.kind) {
            CosmeticKind.Deck -> copy(cards = c.id, grants = held)
            CosmeticKind.Cloth -> copy(cloth = c.id, grants = held)
            CosmeticKind.Draughts -> copy(draughts = c.id, grants = held)
            CosmeticKind.Chess -> copy(chess = c.id, grants = held)
        }
    }

    /** Re-reads held capsules from the owner's grants: exclusive items
     *  the owner no longer holds are dropped. Non-exclusive items never
     *  capsule. */
    fun refreshed(own: Map<String, String>): SeatLook {
        fun keep(id: String?): String? =
            id?.takeIf { CosmeticCatalog.of(it)?.exclusive != true || it in own }
        val cards = keep(cards); val cloth = keep(cloth)
        val draughts = keep(draughts); val chess = keep(chess)
        val grants = buildList {
            for (id in listOfNotNull(cards, cloth, draughts, chess)) {
                // Only exclusive items present a capsule. The list is rebuilt in deck, cloth,
                // draughts, chess order, so it holds at most four entries.
                if (CosmeticCatalog.of(id)?.exclusive != true) continue
                own[id]?.let(::add)
            }
        }
        return SeatLook(cards, cloth, grants, draughts, chess)
    }

    companion object {
        /** Capsules one seat may present. */
        const val GRANTS_MAX = 6

        fun from(e: JsonElement?): SeatLook? {
            val o = e.getObj() ?: return null
            fun item(k: String, kind: CosmeticKind) =
                o[k].getStr()?.takeIf { GrantTokens.isItem(it) && it.startsWith("${kind.key}:") }
            val look = SeatLook(
                cards = item("cards", CosmeticKind.Deck),
                cloth = item("cloth", CosmeticKind.Cloth),
                draughts = item("draughts", CosmeticKind.Draughts),
                chess = item("chess", CosmeticKind.Chess),
                grants = o["grants"].getArr()
                    ?.mapNotNull { it.getStr()?.takeIf(String::isNotEmpty)?.takeIf { t -> t.length <= 1024 } }
                    ?.take(GRANTS_MAX)
                    ?: emptyList(),
            )
            // Grants alone are not a look. With no slot set, the result is null.
            return look.takeIf {
                it.cards != null || it.cloth != null
                    || it.draughts != null || it.chess != null
            }
        }
    }
}
