package com.zenmerex.desktop

import androidx.compose.foundation.ContextMenuItem
import androidx.compose.ui.graphics.vector.ImageVector

/** A context-menu entry with an icon. [available] tells whether the entry is enabled; [hint]
 *  is an optional explanation shown with it. */
class IconMenuItem(label: String, val icon: ImageVector, val available: Boolean, val hint: String?, onClick: () -> Unit, val danger: Boolean = false) : ContextMenuItem(label, available, onClick) {
    /**
     * Shorthand for an enabled entry with no hint and no danger flag.
     */
    constructor(label: String, icon: ImageVector, onClick: () -> Unit) : this(label, icon, true, null, onClick)
}
