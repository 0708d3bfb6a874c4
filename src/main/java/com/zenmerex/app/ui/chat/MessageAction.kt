package com.zenmerex.app.ui.chat

import androidx.compose.ui.graphics.vector.ImageVector

/** One entry in the floating menu. [hint] is an extra caption under
 *  the label; without a hint the label is the whole entry. [danger]
 *  marks a destructive action. */
class MessageAction(
    val label: String,
    val icon: ImageVector,
    val enabled: Boolean,
    val hint: String?,
    val onClick: () -> Unit,
    val danger: Boolean = false,
) {
    /**
     * Shorthand for an enabled entry with no hint that is not dangerous, so estimate counts it at
     * 48dp.
     */
    constructor(label: String, icon: ImageVector, onClick: () -> Unit) :
        this(label, icon, true, null, onClick)
}
