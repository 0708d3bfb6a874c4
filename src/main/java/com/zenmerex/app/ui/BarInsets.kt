package com.zenmerex.app.ui

import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Отступы панелей сверху и снизу. */
@Immutable
data class BarInsets(
    val top: Dp = 0.dp,
    val bottom: Dp = 0.dp,
)
