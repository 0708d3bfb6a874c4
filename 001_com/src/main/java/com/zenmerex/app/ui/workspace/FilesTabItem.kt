/*
 * Draws one row of a lazy files list for the entry at a given index and wires the row's click to
 * an open action. The class itself serves as the item content, so the list calls invoke with its
 * item scope and an index, and items must cover that index. The click runs a FilesTabOpenAction
 * built from the entry, onOpenFile and the shared pathState. The row lays out an icon, the name
 * and, for a file with a known size, the formatted size.
 */
package com.zenmerex.app.ui.workspace

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.model.MediaRefs
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.formatBytes
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.files.kindIcon

/** One row of the files list: icon, name and, for files, the size. */
internal class FilesTabItem(private val items: List<HappierClient.FsEntry>, private val pathState: MutableState<String>, private val onOpenFile: (String, String) -> Unit) :
    @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val e = items[index]
        // Keyed on all three inputs, so recomposition reuses the same action until the entry, the
        // state or the callback changes.
        val onOpen = remember(e, pathState, onOpenFile) { FilesTabOpenAction(e, onOpenFile, pathState) }
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onOpen)
                .padding(horizontal = 16.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            val ext = MediaRefs.kind(e.name)
            Icon(
                if (e.isDir) Icons.Outlined.Folder else kindIcon(ext),
                null,
                Modifier.size(20.dp),
                tint = if (e.isDir) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.width(12.dp))
            // Weight 1 gives the name all leftover width, which keeps the size at the right edge;
            // long names end in an ellipsis.
            AppText(
                e.name,
                Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // Directories and files with a null size show no size text.
            if (!e.isDir) e.size?.let {
                AppText(
                    formatBytes(it),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
