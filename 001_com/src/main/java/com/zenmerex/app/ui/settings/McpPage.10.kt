package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.theme.monoStyle

// Sheet content for an MCP server: its title row, its command line or URL
// with its environment keys, and the group with the test and delete actions.
@Composable
private fun ColumnScope.SharedSheetAdaptiveContent(
    c: HappierClient.CatalogMcp,
    busy: Boolean,
    result: HappierClient.McpTestResult?,
    onTest: () -> Unit,
    onDelete: () -> Unit,
) {
    // Padding order matters: the navigation-bar inset is added inside the 24dp bottom padding, so
    // the actions stay clear of the system bar.
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(bottom = 24.dp)
            .navigationBarsPadding(),
    ) {
        Row(modifier = Modifier.padding(start = 4.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // The tile and the heading both fall back to name when title is null, so they always
            // show the same label.
            ServerTile(c.title ?: c.name, 52.dp)
            // For example, command "npx", args ["-y", "srv"] and env keys ["A", "B"] give "npx -y
            // srv · A, B". Empty args are dropped, so no trailing space is left.
            Column(modifier = Modifier.padding(start = 14.dp)) {
                AppText(
                    c.title ?: c.name,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                )
                // URL, or else the command with its arguments, followed by the environment keys if any
                AppText(
                    (c.url
                        ?: listOfNotNull(c.command, c.args.joinToString(" ").takeIf { it.isNotBlank() }).joinToString(" ")) +
                        (c.envKeys.takeIf { it.isNotEmpty() }?.let { " \u00b7 " + it.joinToString() } ?: ""),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = monoStyle.copy(fontSize = MaterialTheme.typography.labelMedium.fontSize),
                )
            }
        }
        // Busy state and the last test result come from the caller.
        Group { SharedSheetGroupContent(busy, result, onTest, onDelete) }
    }
}
