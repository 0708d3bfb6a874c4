package com.zenmerex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.zenmerex.app.platform.onSecondaryClick
import com.zenmerex.app.ui.withTap

@Composable
fun SendButton(
    enabled: Boolean,
    busy: Boolean,
    onLongClick: (() -> Unit)?,
    label: String? = "Отправить",
    onClick: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    val bg = if (enabled) cs.primary else cs.surfaceContainerHighest
    val fg = if (enabled) cs.onPrimary else cs.onSurfaceVariant
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(bg)
            .then(
                // На desktop правый клик по enabled circle открывает меню быстрой отправки.
                if (enabled && onLongClick != null) {
                    // Right click is attached only when the button is enabled and a long-click
                    // handler exists, so it never opens the menu on a disabled button.
                    Modifier.onSecondaryClick(onLongClick)
                } else {
                    Modifier
                },
            )
            .combinedClickable(
                enabled = enabled,
                onClickLabel = "Отправить",
                onLongClickLabel = if (onLongClick != null) "Другие способы отправки" else null,
                onLongClick = onLongClick,
                onClick = onClick.withTap(),
            )
            .semantics {
                // A null label sets no content description, so the button then carries only the
                // click labels for accessibility.
                label?.let { contentDescription = it }
            },
        contentAlignment = Alignment.Center,
    ) {
        // Busy only swaps the arrow for a spinner. Clicks still depend on enabled alone.
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp,
                color = fg,
            )
        } else {
            // The icon has no description of its own, so the circle's label is not announced
            // twice.
            Icon(
                imageVector = Icons.Outlined.ArrowUpward,
                contentDescription = null,
                tint = fg,
            )
        }
    }
}
