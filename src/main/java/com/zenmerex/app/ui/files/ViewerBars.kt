package com.zenmerex.app.ui.files

/**
 * Toggles the image viewer's outside bars through the supplied [flip].
 */
class ViewerBars(private val flip: () -> Unit) {
    /** Show ⇄ hide the outside bars. */
    fun toggle() = flip()
}
