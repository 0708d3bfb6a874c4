package com.zenmerex.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.IconButton
import com.zenmerex.app.ui.Switch
import com.zenmerex.app.ui.theme.monoStyle

// One catalog MCP server: tile, title, kind, launch details, last test result,
// plus the enable switch and the "more" button. Tapping the row opens the same menu as "more".
@Composable
private fun SharedRow(
    c: HappierClient.CatalogMcp,
    result: HappierClient.McpTestResult?,
    busy: Boolean,
    switching: Boolean,
    onSwitch: (Boolean) -> Unit,
    onMore: () -> Unit,
) {
    // Remote servers show their URL, local ones the command line; blank args are left out.
    val sub = c.url ?: listOfNotNull(c.command, c.args.joinToString(" ").ifBlank { null }).joinToString(" ")
    // Padding is applied after clickable, so the padded area is part of the tap target too.
    Row(Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onMore).padding(start = 16.dp, top = 10.dp, end = 8.dp, bottom = 10.dp), verticalAlignment = Alignment.Top) {
        ServerTile(c.title ?: c.name)
        // weight(1f) gives the text column the leftover width and keeps the switch column at its
        // own size; single-line ellipsis stops long URLs or commands from squeezing it.
        Column(Modifier.weight(1f).padding(start = 14.dp)) {
            AppText(c.title ?: c.name, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
            AppText(kind(c.url, c.envKeys), color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
            AppText(sub, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis, style = monoStyle.copy(fontSize = MaterialTheme.typography.labelSmall.fontSize), modifier = Modifier.padding(top = 2.dp))
            CheckLine(result, busy)
        }
        Column(horizontalAlignment = Alignment.End) {
            // checked follows c.enabled rather than local state, so the switch moves only once the
            // catalog entry changes; while switching is true, further taps are ignored.
            Switch(checked = c.enabled, onCheckedChange = onSwitch, enabled = !switching)
            // Uses the same handler as the row tap, so both open one menu.
            IconButton(onClick = onMore) {
                Icon(Icons.Filled.MoreHoriz, contentDescription = "更多", tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
