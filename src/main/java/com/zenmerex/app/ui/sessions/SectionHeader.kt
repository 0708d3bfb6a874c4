/*
 * Draws one header row of a sectioned list: an optional icon, a title that takes all spare width,
 * the item count and, only when a toggle callback is given, a chevron. The caller owns the folded
 * flag. The header only reflects it and reports taps, so a header without onToggle is plain text
 * that cannot fold.
 */
package com.zenmerex.app.ui.sessions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.tapClickable

/**
 * Заголовок раздела списка с числом [count]; с [onToggle] нажатие сворачивает раздел, стрелка
 * показывает, свёрнут ли он ([folded]).
 */
@Composable
fun SectionHeader(
    title: String,
    count: Int,
    color: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    icon: ImageVector? = null,
    folded: Boolean = false,
    onToggle: (() -> Unit)? = null,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (onToggle != null) Modifier.tapClickable(onClick = onToggle) else Modifier)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        icon?.let { Icon(it, null, Modifier.size(18.dp), tint = color) }
        // weight(1f) gives the title whatever width is left, so a long title is squeezed while the
        // count and chevron keep their place at the end.
        Text(title, Modifier.weight(1f), color, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
        Text("$count", color = color, style = MaterialTheme.typography.labelLarge)
        // The chevron has the same condition as the click handler, so an arrow is never shown on a
        // header that cannot fold. When folded, the down arrow shows; when open, the up arrow.
        if (onToggle != null) Icon(if (folded) Icons.Outlined.ExpandMore else Icons.Outlined.ExpandLess, null, Modifier.size(18.dp), tint = color)
    }
}
