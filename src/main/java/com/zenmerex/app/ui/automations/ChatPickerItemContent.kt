/*
 * Draws one clickable row per session in a lazy list: an avatar, the title, and a subtitle; a tap
 * passes the session id to onPick. The class takes the lazy list's four-argument item-content
 * shape, so invoke simply hands its arguments to the stored content lambda, which does all of the
 * drawing.
 */
package com.zenmerex.app.ui.automations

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
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.sessions.AgentAvatar
import com.zenmerex.app.ui.sessions.relativeTime

/**
 * Item content of the chat picker list: one clickable row per session.
 */
class ChatPickerItemContent(
    private val items: List<SessionInfo>,
    private val onPick: (String) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    /**
     * Looks up the session by list position, so index must lie within items; for example, index 0
     * draws the first session, and an index past the end throws.
     */
    private val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val s = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onPick(s.id) }
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 26dp avatar, then a 10dp gap before the text column.
            AgentAvatar(s.agent, 26.dp)
            Spacer(Modifier.width(10.dp))
            // Stacks the title over the subtitle; a path "/home/u/proj" gives "proj · " followed
            // by the relative time, while a null path leaves only the time.
            Column {
                // The title is cut to a single line with an ellipsis, so long titles keep every
                // row the same height.
                AppText(
                    text = s.title,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Folder name of the session path (if any) and how long ago it was active
                AppText(
                    text = listOfNotNull(
                        s.path?.substringAfterLast('/'),
                        relativeTime(s.lastActivityAt),
                    ).joinToString(" · "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }

    /**
     * Passes scope, index, composer and change flags through unchanged, so the list's own composer
     * drives content.
     */
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        // A composable lambda is compiled to a function that also takes the composer and change flags
        @Suppress("UNCHECKED_CAST")
        (content as Function4<LazyItemScope, Int, Composer, Int, Unit>).invoke(scope, index, composer, changed)
    }
}
