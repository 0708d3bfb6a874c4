package com.zenmerex.app.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onPlaced

/**
 * Collega l'etichetta di una voce alla sua riga: [outer] va sulla riga,
 * [words] sull'etichetta. Registra in [RowLines] il punto della voce nel
 * sistema della card, con la x dell'etichetta e la y della riga.
 */
class RowLine(private val lines: RowLines) {
    private var row: LayoutCoordinates? = null

    val outer = Modifier.onPlaced { row = it }

    /**
     * Runs on every placement of the label; while the card or the row is still unknown, nothing is
     * recorded until a later placement.
     */
    val words = Modifier.onPlaced { c ->
        val card = lines.card ?: return@onPlaced
        val r = row ?: return@onPlaced
        if (!card.isAttached || !r.isAttached || !c.isAttached) return@onPlaced
        // Il calcolo può fallire se un nodo si stacca: in quel caso si salta
        // il frame.
        runCatching {
            val x = card.localPositionOf(c, Offset.Zero).x
            // The y comes from the row, not the label, so the point sits at the row's top while x
            // follows the label's left edge.
            val y = card.localPositionOf(r, Offset.Zero).y
            Offset(x, y)
        }.getOrNull()?.let { p ->
            if (lines.rows[this] != p) lines.rows[this] = p
        }
    }

    /** Toglie la voce dal registro: punto e stato acceso. */
    internal fun gone() {
        lines.rows.remove(this)
        lines.lit.remove(this)
    }

    /** Segna la voce come accesa, oppure la toglie dagli accesi. */
    internal fun lit(on: Boolean) {
        if (on) lines.lit[this] = true else lines.lit.remove(this)
    }

}
