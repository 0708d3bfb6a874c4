/*
 * Lets code that holds a Density convert dp to px and px back to dp.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

// Pixel conversions outside a Density scope; roundToPx is the shell's (ui/shell/DensityPx.kt).

internal fun Density.toPx(dp: Dp): Float = dp.toPx()

internal fun Density.toDp(px: Float): Dp = px.toDp()

internal fun Density.toDp(px: Int): Dp = px.toDp()
