package com.zenmerex.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.theme.LocalExtraColors

// Selectable tile with an icon, an optional online/offline dot, a title and a subtitle.
@Composable
fun PlaceTile(
    title: String,
    sub: String,
    icon: ImageVector,
    online: Boolean?,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val onSurfaceVariant = MaterialTheme.colorScheme.onSurfaceVariant
    // The offline check runs before the selected check, so a selected tile whose place is offline
    // stays dimmed instead of taking the primary colour.
    val tint = when {
        online == false -> onSurfaceVariant.copy(alpha = 0.55f)
        selected -> MaterialTheme.colorScheme.primary
        else -> onSurfaceVariant
    }
    // Width stays between 92 and 120 dp, so long titles ellipsize on one line rather than widening
    // the tile.
    Column(
        modifier = Modifier.inSight(selected).widthIn(min = 92.dp, max = 120.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.12f) else Color.Transparent)
            .clickable(role = Role.Tab, onClick = onClick)
            .semantics { this.selected = selected }
            .padding(horizontal = 8.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box {
            // The icon has no description; the title text labels the tile.
            Icon(icon, contentDescription = null, modifier = Modifier.size(26.dp), tint = tint)
            // A null online state draws no dot at all; false draws an outline-coloured dot.
            if (online != null) {
                val dotColor = if (online) LocalExtraColors.current.success
                else MaterialTheme.colorScheme.outline
                Box(
                    modifier = Modifier.align(Alignment.BottomEnd).size(9.dp).clip(CircleShape).background(dotColor),
                )
            }
        }
        // The title borrows the dimmed tint only when offline; a selected online title keeps
        // onSurface and is marked by weight alone.
        AppText(
            text = title,
            modifier = Modifier.padding(top = 4.dp),
            color = if (online == false) tint else MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = if (selected) FontWeight.SemiBold else null,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        AppText(
            text = sub,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
        )
    }
}
