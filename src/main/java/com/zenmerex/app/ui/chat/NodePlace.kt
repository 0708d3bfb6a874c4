package com.zenmerex.app.ui.chat

import androidx.compose.ui.layout.LayoutCoordinates

/** Holds the last known layout coordinates of a node, or null if none are known yet. */
internal class NodePlace {
    /**
     * Stays null until coordinates are recorded, so readers must handle null.
     */
    var at: LayoutCoordinates? = null
}
