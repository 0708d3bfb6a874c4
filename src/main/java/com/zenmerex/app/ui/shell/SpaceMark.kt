/*
 * Holds a space's optional badge, and none equals the defaults: zero count, no dot.
 */
package com.zenmerex.app.ui.shell

/**
 * The small mark shown for one space: an unread count, a status dot, or nothing.
 */
data class SpaceMark(val count: Int = 0, val dot: Boolean = false) {
    companion object {
        val none = SpaceMark()
    }
}
