/*
 * Draws one chat search hit as a tappable row in a lazy list. NavigatorHitItem is a composable
 * function object that the list calls with its item scope and an index. It reads the item at that
 * index as a ChatSearch.Hit and wraps it in a GroupRow, giving the hit's index and the size of
 * hits. Tapping the row passes the hit to onJump. The row shows the highlighted snippet and a
 * caption naming the author and, when known, the time.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.search.ChatSearch
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.GroupRow

import java.text.SimpleDateFormat
import java.util.Date

/**
 * Each index passed in must point to a ChatSearch.Hit in items, or the cast in invoke throws
 * ClassCastException.
 */
private class NavigatorHitItem(
    private val items: List<Any?>,
    private val hits: List<ChatSearch.Hit>,
    private val onJump: (ChatSearch.Hit) -> Unit,
    private val agentName: String,
    private val time: SimpleDateFormat,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val e = items[index] as ChatSearch.Hit
        with(scope) { GroupRow(
            index = index,
            count = hits.size,
            inset = 0.dp,
        ) {
            // clickable comes before padding, so the padded margin also responds to taps.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onJump(e) }
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The snippet's marks are highlighted with highlightStyle(), and the text is cut
                // to three lines with an ellipsis.
                AppText(
                    text = e.snippet.text.highlightMarks(e.snippet.marks, highlightStyle()),
                    style = MaterialTheme.typography.bodyMedium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 3,
                )
                // Подпись: автор совпадения и время, если оно известно.
                AppText(
                    text = listOfNotNull(
                        if (e.mine) "Вы" else e.fromName ?: agentName,
                        e.at.takeIf { it > 0 }?.let { time.format(Date(it)) },
                    ).joinToString(" · "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        } }
    }
}
