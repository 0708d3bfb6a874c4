package com.zenmerex.app.ui.assistants

/**
 * A hat's anchor: a shift toward the front ([dy]) and the hat it belongs
 * to, if any.
 */
data class OutfitAnchor(val dy: Float, val hat: OutfitHat?)
