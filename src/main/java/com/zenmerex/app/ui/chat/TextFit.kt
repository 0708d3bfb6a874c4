package com.zenmerex.app.ui.chat

import androidx.compose.ui.unit.Dp

/** Width for the text and whether it fits inline. */
class TextFit(
    val width: Dp,
    val inline: Boolean,
)
