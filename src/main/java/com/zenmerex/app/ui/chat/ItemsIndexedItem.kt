/*
 * Renders one chat search hit as a lazy-list row. The item at the given index becomes a clickable
 * column showing a highlighted snippet above a sender and time line, and a tap passes that hit to
 * onJump.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.sync.ChatFind
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.GroupRow
import java.text.SimpleDateFormat
import java.util.Date

class ItemsIndexedItem(
    private val items: List<ChatFind.Hit>,
    private val hits: List<ChatFind.Hit>,
    private val onJump: (ChatFind.Hit) -> Unit,
    private val agentName: String,
    private val time: SimpleDateFormat,
) {
    /**
     * In the sender line, a timestamp of zero or less gives null, which listOfNotNull drops, so
     * only "Вы" or the agent name remains.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val hit = items[index]
        // The count passed here comes from hits, while the row's data comes from items.
        GroupRow(index = index, count = hits.size, inset = 0.dp) {
            // Clickable comes before padding, so the padded area also responds to taps.
            Column(
                Modifier.fillMaxWidth().clickable { onJump(hit) }.padding(horizontal = 14.dp, vertical = 10.dp),
            ) {
                // Snippet text is styled at its marks and cut to three lines with an ellipsis.
                AppText(
                    highlightMarks(hit.snippet.text, hit.snippet.marks, highlightStyle()),
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
                // Отправитель · время — приглушённо.
                AppText(
                    listOfNotNull(
                        if (hit.mine) "Вы" else agentName,
                        hit.at.takeIf { it > 0 }?.let { time.format(Date(it)) },
                    ).joinToString(" · "),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
