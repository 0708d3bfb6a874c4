package com.zenmerex.app.ui.shell

import androidx.compose.ui.graphics.Color

/** Tint of a glass surface over the list, with its minimum opacity. */
data class ListGlass(val color: Color, val minOpacity: Float)
