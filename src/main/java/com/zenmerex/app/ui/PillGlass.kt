package com.zenmerex.app.ui

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/** Colors of a pill selector's track, pill and shine, and whether the pill casts a shadow. */
@Immutable
class PillGlass(
    val track: Color,
    val pill: Color,
    val shine: Color,
    val shadow: Boolean,
)
