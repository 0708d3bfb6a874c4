/*
 * Immutable value of four floats (x, y, scale, rotate); equality and copy() use all four.
 */
package com.zenmerex.app.ui.assistants

data class OutfitHat(val x: Float, val y: Float, val scale: Float, val rotate: Float)
