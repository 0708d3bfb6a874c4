package com.zenmerex.app.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * Stato di una riga orizzontale scrollabile: il suo [scroll] e le coordinate
 * del suo contenuto.
 */
class RowPins(val scroll: ScrollState) {
    /** Coordinate del contenuto scrollabile della riga. */
    var content: LayoutCoordinates? = null
}
