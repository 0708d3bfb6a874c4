/*
 * Renders one row of a lazy list of native sessions, picked from items by index, with an activity
 * dot, the title and either a progress caption or a metadata line. While the session's
 * remoteSessionId is in the shared busy list, the row shows the caption and a spinner and ignores
 * taps. Otherwise a tap runs a NativeSessionClickAction built from the linked map, the
 * caller-owned states (held, confirm, error, machineId), the client and the scope. Because busy is
 * a snapshot list, any change to it recomposes the row.
 */
package com.zenmerex.app.ui.sessions

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.theme.LocalExtraColors

import kotlinx.coroutines.CoroutineScope

import kotlin.text.Regex

@Composable
fun LazyItemScope.NativeSessionsItemContent(
    items: List<HappierClient.NativeSession>,
    index: Int,
    linked: Map<String, String>,
    busy: SnapshotStateList<String>,
    sessions: State<Map<String, SessionInfo>>,
    onOpen: (String) -> Unit,
    machineId: MutableState<String?>,
    scope: CoroutineScope,
    client: HappierClient,
    held: MutableState<HappierClient.NativeSession?>,
    confirm: MutableState<HappierClient.NativeSession?>,
    error: MutableState<String?>
) {
        // index must lie within items, or this lookup throws IndexOutOfBoundsException.
        val n = items[index]
        // null means the remote session is not linked yet, which drives both the tap action and
        // the "уже в ZenmeRex" tag.
        val linkedId = linked[n.remoteSessionId]
        // The action is rebuilt only when one of these keys changes, so recompositions with equal
        // keys reuse the same click handler object.
        val onClick = remember(linkedId, sessions, onOpen, n, machineId, scope, client) {
            NativeSessionClickAction(linkedId, onOpen, n, sessions, held, confirm, busy, scope, machineId, error, client)
        }
        
        Row(
                modifier = Modifier.fillMaxWidth()
                    .clickable(enabled = n.remoteSessionId !in busy, onClick = onClick)
                    .padding(horizontal = 16.dp, vertical = 11.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Цвет точки зависит от активности сессии.
                val dotColor =
                    when (n.activity) {
                        "running" -> MaterialTheme.colorScheme.primary
                        "active_recently" -> LocalExtraColors.current.success
                        else -> MaterialTheme.colorScheme.outlineVariant
                    }
                // Any activity value other than the two matched strings, including null or unknown
                // ones, gets the outlineVariant colour.
                Box(
                    Modifier.size(8.dp).clip(CircleShape).background(dotColor)
                )
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the text column all the width left over, which keeps the
                // optional spinner pinned to the row's end.
                Column(Modifier.weight(1f)) {
                    AppText(
                        nativeTitle(n.title),
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    // While busy, this caption replaces the metadata line entirely, so directory,
                    // time and tags are hidden until the id leaves busy.
                    if (n.remoteSessionId in busy) {
                        AppText(
                            "Переношу последние сообщения и запускаю агента…",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.primary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    } else {
                        // listOfNotNull drops missing parts before joining, so an unlinked session
                        // without a directory or owner shows only the relativeTime text. The regex
                        // replaces only a leading /home/<name> segment, so "/home/user/proj"
                        // becomes "~/proj". An external owner label wins over the running note,
                        // which appears only when there is no owner and activity is "running".
                        AppText(
                            listOfNotNull(
                                    n.directory?.replace(Regex("^/home/[^/]+"), "~"),
                                    relativeTime(n.updatedAt),
                                    if (linkedId != null) "уже в ZenmeRex" else null,
                                    n.externalOwner?.label
                                        ?: if (n.activity == "running") "работает в окне команд"
                                        else null
                                )
                                .joinToString(" · "),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
                // The spinner uses the same busy check as the caption, so the two always appear
                // and disappear together.
                if (n.remoteSessionId in busy) {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                }
            }
}
