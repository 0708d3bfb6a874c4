package com.zenmerex.app.ui.shell

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

/** [dp] in whole pixels at this density, for code that holds the density as a value. */
internal fun Density.roundToPx(dp: Dp): Int = dp.roundToPx()
