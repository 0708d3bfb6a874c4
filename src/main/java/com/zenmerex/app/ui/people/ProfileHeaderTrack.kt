package com.zenmerex.app.ui.people

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue

/**
 * Decides whether a toolbar sits over the header picture.
 *
 * Carries the two edges that decide it: the page top and where the picture ends.
 */
class ProfileHeaderTrack {
    /**
     * Both edges share one coordinate space. Until headerBottom is set, its MAX_VALUE default
     * keeps under true for any bar height.
     */
    internal var pageTop by mutableFloatStateOf(0f)

    /** The picture's bottom edge in the page; Float.MAX_VALUE until set. */
    internal var headerBottom by mutableFloatStateOf(Float.MAX_VALUE)

    /** True while the picture still reaches below a bar of [barPx], with a 1px margin. */
    fun under(barPx: Float): Boolean = headerBottom - pageTop > barPx + 1f
}
