package com.zenmerex.app.ui.chat

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

// Rounded, elevated surface that wraps the formatting bubble's content.
@Composable
private fun FormattingBubbleSurface(
    formatting: Boolean,
    menu: FormattingToolbar.Menu,
    onFormat: (FormattingToolbar.Menu) -> Unit,
) {
    val shape = RoundedCornerShape(16.dp)
    // Surface clips the content to this shape and casts its shadow along it, so corners and shadow
    // share the 16dp rounding.
    Surface(
        shape = shape,
        color = MaterialTheme.colorScheme.surfaceContainerHighest,
        tonalElevation = 2.dp,
        shadowElevation = 6.dp,
    ) {
        // Arguments pass through unchanged; this wrapper adds only shape, color and elevation.
        FormattingBubbleContent(
            formatting = formatting,
            menu = menu,
            onFormat = onFormat,
        )
    }
}
