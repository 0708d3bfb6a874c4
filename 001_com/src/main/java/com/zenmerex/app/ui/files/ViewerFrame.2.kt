package com.zenmerex.app.ui.files

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.DropdownMenu
import com.zenmerex.app.ui.IconButton

/**
 * Overflow menu button for the viewer header. Tapping it opens a dropdown
 * holding [items]; every change of the open state is reported to [onOpen].
 */
@Composable
private fun ViewerMenu(
    ink: Color,
    onOpen: (Boolean) -> Unit,
    items: @Composable ColumnScope.(dismiss: () -> Unit) -> Unit,
) {
    val open = remember { mutableStateOf(false) }
    // Keyed on the open flag so the effect restarts on every change; it also runs once on first
    // composition, so onOpen(false) is reported before any tap.
    val isOpen = open.value
    // Notify the caller each time the menu opens or closes.
    LaunchedEffect(isOpen) { onOpen(open.value) }
    // Remembered so the same dismiss lambda is passed on every recomposition.
    val dismiss = remember { { open.value = false } }

    Box {
        IconButton(
            onClick = { open.value = true },
            icon = {
                Icon(
                    imageVector = Icons.Outlined.OpenInNew,
                    contentDescription = null,
                    tint = ink,
                )
            },
        )
        DropdownMenu(
            expanded = open.value,
            onDismissRequest = dismiss,
        ) {
            // Items get a closer so choosing an entry can shut the menu itself.
            items { open.value = false }
        }
    }
}

/** Tappable prev/next arrow: glyph on a translucent dark circle. */
@Composable
private fun Arrow(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    // Padding comes before background, so the circle is drawn inside the 8dp inset.
    IconButton(
        onClick = onClick,
        modifier = modifier
            .padding(8.dp)
            .background(Color.Black.copy(alpha = 0.35f), CircleShape),
        icon = {
            androidx.compose.material3.Icon(
                imageVector = icon,
                contentDescription = label,
                tint = Color.White,
            )
        },
    )
}
