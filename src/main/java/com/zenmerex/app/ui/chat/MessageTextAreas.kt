package com.zenmerex.app.ui.chat

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates

/** The text areas reported by each leaf that shows text, in root
 *  coordinates, so a press can be checked against them. */
class MessageTextAreas {
    /**
     * There is one area per key, and putting the same key again replaces it.
     */
    private val areas = HashMap<Any, Rect>()

    /** The host's LayoutCoordinates, used to convert a press point into
     *  root coordinates. */
    var host: LayoutCoordinates? = null

    fun put(key: Any, inRoot: Rect) { areas[key] = inRoot }
    fun remove(key: Any) { areas.remove(key) }

    /** Is this press point (host coordinates) over any reported text?
     *  False while the host is missing or detached. */
    fun overText(at: Offset): Boolean {
        // Detached coordinates cannot be converted to root.
        val h = host?.takeIf { it.isAttached } ?: return false
        val p = h.localToRoot(at)
        // Rect.contains includes the left and top edges but excludes the right and bottom edges.
        return areas.values.any { it.contains(p) }
    }
}
