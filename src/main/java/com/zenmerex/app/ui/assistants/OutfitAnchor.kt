package com.zenmerex.app.ui.assistants

/**
 * A hat's anchor: a shift toward the front ([frontShift]) and the hat it belongs
 * to, if any.
 */
data class OutfitAnchor(val frontShift: Float, val hat: OutfitHat?)
