/*
 * Holds a table cloth's four colour stops and a set of named presets in the companion object. The
 * function of turns a cosmetic id into one of these presets and gives null for a null or unmatched
 * id, so the caller chooses its own default.
 */
package com.zenmerex.app.ui.games.tables

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import com.zenmerex.app.core.grants.CosmeticCatalog

/**
 * A table cloth's colours, four stops from the lightest [a] to the
 * darkest [d].
 */
@Immutable
class Felt(
    val a: Color,
    val b: Color,
    val c: Color,
    val d: Color,
) {
    companion object {
        val Green =
            Felt(Color(0xFF3FC56A), Color(0xFF22A04F), Color(0xFF127A3A), Color(0xFF0A5427))

        val Emerald =
            Felt(Color(0xFF1FA37A), Color(0xFF13805F), Color(0xFF0B5E45), Color(0xFF063B2B))

        val Wine =
            Felt(Color(0xFFC2384E), Color(0xFF9A2338), Color(0xFF701628), Color(0xFF460B18))

        val Navy =
            Felt(Color(0xFF3D6FD1), Color(0xFF2A54AA), Color(0xFF1B3B7E), Color(0xFF0F234E))

        val Graphite =
            Felt(Color(0xFF4A4F57), Color(0xFF373B42), Color(0xFF26292E), Color(0xFF16181B))

        /**
         * The function of never returns Dark, Sage or Lamp; they are reached only by name.
         */
        val Dark =
            Felt(Color(0xFF1E5A42), Color(0xFF164632), Color(0xFF0F3324), Color(0xFF08201A))

        val Sage =
            Felt(Color(0xFFA8DBB8), Color(0xFF8CCB9F), Color(0xFF6FB487), Color(0xFF5A9E73))

        val Lamp =
            Felt(Color(0xFF46C873), Color(0xFF24A050), Color(0xFF137A3B), Color(0xFF09451F))

        /** The cloth for a cosmetic id; null when none matches. */
        fun of(id: String?): Felt? = when (id) {
            // Five ids are matched here: the burgundy id gives Wine and the blue id gives Navy, so
            // preset names need not match catalogue names.
            CosmeticCatalog.GREEN_CLOTH.id -> Green
            CosmeticCatalog.EMERALD_CLOTH.id -> Emerald
            CosmeticCatalog.BURGUNDY_CLOTH.id -> Wine
            CosmeticCatalog.BLUE_CLOTH.id -> Navy
            CosmeticCatalog.GRAPHITE_CLOTH.id -> Graphite
            else -> null
        }
    }
}
