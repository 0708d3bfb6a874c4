/*
 * Holds the floating face's presence, identity, pack, outfit and display flags, with no behaviour.
 */
package com.zenmerex.desktop

import com.zenmerex.app.core.assistants.Outfit
import com.zenmerex.app.core.assistants.Presence

class FloatingFace(
    val presence: Presence,
    val name: String,
    val avatar: String?,
    val packId: String?,
    val motion: Boolean,
    val visible: Boolean,
    val outfit: Outfit = Outfit.None,
)
