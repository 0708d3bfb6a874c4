package com.zenmerex.app.ui.people

import androidx.compose.ui.graphics.vector.ImageVector

/** Кнопка в шапке: подпись, иконка и действие. */
internal class HeaderButton(
    val label: String,
    val icon: ImageVector,
    val onClick: () -> Unit,
)
