/*
 * Renders one shell run from the feed as a rounded code-coloured card. A header row shows the
 * command after "$ " and, once a result exists, its exit code. The output below it sits in a
 * selectable container. The class holds the run list and theme colours, and a lazy list calls it
 * with an item index.
 */
package com.zenmerex.app.ui.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.theme.ExtraColors
import com.zenmerex.app.ui.theme.monoStyle

/** контент строки лога SHELL в ленте. */
class ShellRunItemContent(
    private val items: List<ShellRun>,
    private val extra: ExtraColors,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must be within items, or the lookup throws.
        val r = items[index]
        // The outer padding comes before clip and background, so that spacing stays outside the
        // rounded card; the later 10dp padding sits inside it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 6.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(extra.codeBackground)
                .padding(10.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the command all remaining width, which pushes the exit code
                // label to the row's end.
                AppText(
                    "$ ${r.command}",
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.primary,
                    style = monoStyle,
                )
                // With a null result no label is shown. Exit code 0 uses the success colour; any
                // other value, such as 1 or 127, uses danger.
                r.result?.let { res ->
                    AppText(
                        "код ${res.exitCode}",
                        color = if (res.exitCode == 0) extra.success else extra.danger,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // Output is wrapped so the user can select and copy it; ShellRunOutput does the
            // rendering.
            SelectionContainer { ShellRunOutput(r, extra) }
        }
    }
}
