/*
 * Renders one row of the changes list: invoking it with an index reads that entry and lays out a
 * kind label, the file name over its folder, and line counts or a binary marker. Tapping the row
 * passes the entry to onOpen, except for binary entries.
 */
package com.zenmerex.app.ui.workspace

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.theme.ExtraColors
import com.zenmerex.app.ui.theme.monoFamily

/** Строка файла во вкладке «Изменения»; двоичные файлы не открываются. */
class ChangesTabItem(
    private val items: List<HappierClient.ScmEntry>,
    private val onOpen: (HappierClient.ScmEntry) -> Unit,
    private val extra: ExtraColors,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val e = items[index]
        // Keyed on onOpen and the entry, so the same click lambda is kept across recompositions
        // until either of them changes.
        val onClick = remember(onOpen, e) { { onOpen(e) } }
        // Clickable comes before padding, so the padded area also takes taps; for binary entries
        // the row still renders but ignores clicks.
        val modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = !e.binary, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp)
        Row(
            modifier = modifier,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // "added" and "untracked" share the success color and "deleted" uses danger; any other
            // kind string, for example "modified", falls back to the theme primary.
            val kindColor = when (e.kind) {
                "added", "untracked" -> extra.success
                "deleted" -> extra.danger
                else -> MaterialTheme.colorScheme.primary
            }
            // A fixed 20dp width keeps the file names lined up across rows, whatever the label's
            // length.
            AppText(
                kindLabel(e.kind), fontFamily = monoFamily,
                modifier = Modifier.width(20.dp), color = kindColor,
            )
            // The weight gives the name column all the width that is left, which keeps the counts
            // at the row's end.
            Column(modifier = Modifier.weight(1f)) {
                AppText(
                    e.path.substringAfterLast('/'),
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // For "src/app/Main.kt" the name is "Main.kt" and the folder is "src/app"; a path
                // with no slash gives an empty folder, so the second line is skipped.
                val dir = e.path.substringBeforeLast('/', "")
                if (dir.isNotEmpty()) {
                    AppText(
                        dir, style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            if (e.binary) {
                AppText(
                    "бинарный",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                if (e.added > 0) {
                    AppText(
                        "+${e.added}", style = MaterialTheme.typography.labelMedium,
                        color = extra.success,
                    )
                }
                // The spacer is always drawn, even when one or both counts are zero and hidden.
                Spacer(Modifier.width(4.dp))
                if (e.removed > 0) {
                    AppText(
                        "−${e.removed}", style = MaterialTheme.typography.labelMedium,
                        color = extra.danger,
                    )
                }
            }
        }
    }
}
