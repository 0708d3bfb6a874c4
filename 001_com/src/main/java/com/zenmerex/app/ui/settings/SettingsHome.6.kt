/*
 * Shows two settings tiles side by side: one counts assistants built from the client's sessions
 * and account settings, the other counts computers that are not revoked and says whether any are
 * online. The three client flows are collected as state, so a change in sessions, settings or
 * machines redraws the row. Each tile's button runs its own callback. Both buttons share the busy
 * flag, which shows progress and disables them together.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.R
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.BentoRow
import com.zenmerex.app.ui.HappierCard
import com.zenmerex.app.ui.HeroButton
import com.zenmerex.app.ui.HeroFigure
import com.zenmerex.app.ui.infoContainer
import com.zenmerex.app.ui.limitTrack
import com.zenmerex.app.ui.onInfoContainer

/** Bento row of two tiles summarising the assistants and the computers. */
@Composable
fun AiTiles(client: HappierClient, onAssistants: () -> Unit, onComputers: () -> Unit, busy: Boolean = false) {
    val sessions by client.sessions.collectAsState()
    val settings by client.accountSettings.collectAsState()
    val machines by client.machines.collectAsState()
    // Keyed on sessions and settings, so the list is rebuilt only when one of them changes, not
    // when only the machines change.
    val assistants = remember(sessions, settings) { Assistants.list(sessions.values, settings) }
    // Recomputed on every recomposition. Revoked machines are left out of both the computer count
    // and the online count below.
    val live = machines.values.filter { !it.revoked }

    BentoRow {
        // Assistants tile
        HappierCard(Modifier.fillMaxHeight()) {
            HeroFigure("${assistants.size}")
            val assistantsN = assistants.size
            Spacer(Modifier.height(4.dp))
            // The word follows the exact count: 1 gives "assistant", while 0 or 5 give
            // "assistants".
            Text(
                text = if (assistantsN == 1) "assistant" else "assistants",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(12.dp))
            HeroButton(stringResource(R.string.settings_ai_organize), onAssistants, busy = busy, enabled = !busy)
        }

        // Computers tile. `live` is every machine that isn't revoked.
        val online = live.count { it.status == "online" }
        // True whenever no live machine has a status exactly equal to "online", including when
        // live is empty. For example, three live machines that are all "offline" give online 0, so
        // pending is true.
        val pending = online == 0
        HappierCard(
            Modifier.fillMaxHeight(),
            backgroundColor = MaterialTheme.colorScheme.infoContainer,
            contentColor = MaterialTheme.colorScheme.onInfoContainer,
        ) {
            Figure(live.size)
            val liveN = live.size
            Spacer(Modifier.height(4.dp))
            Text(
                text = if (liveN == 1) "computer" else "computers",
                style = MaterialTheme.typography.bodyMedium,
                color = LocalContentColor.current.copy(alpha = 0.72f),
            )
            // Only the status row differs between the branches. The spacer and button after this
            // if/else appear in both cases.
            if (pending) {
                Spacer(Modifier.height(12.dp))
                // Pending: no computer is online yet.
                FlowRow(verticalArrangement = Arrangement.Center, horizontalArrangement = Arrangement.Start) {
                    OnlineDot(false, size = 7.dp)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = stringResource(R.string.settings_computers_pending),
                        style = MaterialTheme.typography.bodySmall,
                        color = onlineColor(false),
                    )
                }
            } else {
                Spacer(Modifier.height(12.dp))
                FlowRow(verticalArrangement = Arrangement.Center, horizontalArrangement = Arrangement.Start) {
                    OnlineDot(true, size = 7.dp)
                    Spacer(Modifier.width(8.dp))
                    // The count is passed as the format argument of settings_online. With 2 of 3
                    // live machines online, the row shows 2 while the figure above shows 3.
                    val onlineN = online
                    Text(
                        text = stringResource(R.string.settings_online, onlineN),
                        style = MaterialTheme.typography.bodySmall,
                        color = onlineColor(true),
                    )
                }
            }
            // This spacer is added after either status row, so the button keeps the same gap
            // whether or not the computers are pending.
            Spacer(Modifier.height(12.dp))
            HeroButton(stringResource(R.string.settings_computers_organize), onComputers, busy = busy, enabled = !busy)
        }
    }
}
