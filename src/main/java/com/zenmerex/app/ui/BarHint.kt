package com.zenmerex.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** Подсказка панели: текст, необязательная иконка и время показа в миллисекундах. */
data class BarHint(
    val text: String,
    val icon: ImageVector? = null,
    val ms: Long = 5_000L,
)
