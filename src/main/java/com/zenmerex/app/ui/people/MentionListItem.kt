/*
 * Renders one row of a mention-suggestion list from a fixed snapshot: the members, a name map, the
 * selected position and a pick callback. A lazy list calls invoke with its item scope and an
 * index. The row looks up the member by that index, resolves the name to show, and reports taps
 * through onPick. Because selected is fixed at construction, a new selection needs a new instance.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.people.People
import com.zenmerex.app.ui.AppText

// Mention-suggestion row: avatar + display name + a "role · @username" line.
// The display name falls back to the username. Name and sub-line are kept
// to a single line each, so long names/roles ellipsize instead of growing
// the popup. The selected row is highlighted.
internal class MentionListItem(
    private val items: List<People.Member>,
    private val names: Map<String, String>,
    private val selected: Int,
    private val onPick: (People.Member) -> Unit,
) {
    /**
     * index must lie within items, or items[index] throws; onPick receives the member, not the
     * index.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val m = items[index]
        val name = People.nameOf(m, names) ?: m.username
        // Whole row is tappable and picks this member.
        scope.run {
            // Modifier order matters here: background and clickable come before padding, so the
            // tint and the tap target cover the whole padded row.
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = MentionRowHeight)
                    .background(
                        if (index == selected) {
                            // Selection is matched by position, so a selected value outside the
                            // list's indices, such as -1, leaves every row transparent.
                            MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)
                        } else {
                            Color.Transparent
                        },
                    )
                    .clickable { onPick(m) }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                Arrangement.Start,
                Alignment.CenterVertically,
            ) {
                // The avatar gets the same resolved name as the text, so it also reflects the
                // username fallback.
                PersonAvatar(name, m.id, 36.dp)
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the text column all the width left after the 36dp avatar and
                // the 12dp spacer, which lets both lines ellipsize.
                Column(
                    Modifier.weight(1f),
                    Arrangement.Top,
                    Alignment.Start,
                ) {
                    AppText(
                        text = name,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    // Role (if any) and @username on one line.
                    val sub =
                        listOfNotNull(People.roleLabel(m), "@${m.username}")
                            .joinToString(" · ")
                    // For example, a null roleLabel gives "@alice", and "Admin" gives "Admin ·
                    // @alice".
                    AppText(
                        text = sub,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
