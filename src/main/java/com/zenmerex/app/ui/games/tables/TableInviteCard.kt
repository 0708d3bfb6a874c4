/*
 * Shows one invitation and runs the join from it. notice and sitting are keyed on invite.table, so
 * another invitation starts fresh. Both are handed to joinTable, which reports back by writing
 * into them. The button depends first on whether the own account already has a seat in the arrived
 * table, then on whether the table has arrived at all.
 */
package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.games.tables.TableFriends
import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.games.tables.TableView
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.ButtonSize
import com.zenmerex.app.ui.CardSurface
import com.zenmerex.app.ui.PillButton
import kotlinx.coroutines.launch

/**
 * A friend's invitation to a table, as the chat shows it: who calls to which game, its rules and
 * who sits already, and the button to take a place — or to open the table once seated. [table] is
 * null until the table itself has arrived.
 */
@Composable
fun TableInviteCard(client: HappierClient, invite: TableFriends.Invite, table: TableItem?, open: ((String) -> Unit)?) {
    val scope = rememberCoroutineScope()
    // This holds the error text of a failed join. An empty string means there is nothing to show.
    val notice = remember(invite.table) { mutableStateOf("") }
    val sitting = remember(invite.table) { mutableStateOf(false) }
    // This stays false while table is null, since there is no view to find the own seat in.
    val seated = table?.let { TableView(it).me } != null
    CardSurface(
        Modifier.widthIn(max = 300.dp).fillMaxWidth(),
        onClick = open?.let { { it(invite.table) } },
    ) {
        Column(Modifier.padding(12.dp)) {
            AppText(
                "${invite.hostName ?: "Друг"} зовёт ${invite.game.played}",
                style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold,
            )
            AppText(invite.rules, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            AppText(
                "За столом ${invite.seated} из ${invite.seats}" +
                    (if (invite.names.isNotEmpty()) ": " + invite.names.joinToString(", ") else ""),
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
            )
            if (notice.value.isNotEmpty()) {
                AppText(notice.value, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            when {
                // When the user is seated but there is no open callback, no button is shown.
                seated -> if (open != null) PillButton("Открыть стол", { open(invite.table) }, Modifier.padding(top = 8.dp), size = ButtonSize.Small)
                table == null -> PillButton("Стол ещё в пути…", null, Modifier.padding(top = 8.dp), size = ButtonSize.Small, enabled = false)
                else -> PillButton(
                    if (sitting.value) "Сажусь…" else "Сесть за стол",
                    {
                        // sitting is set before the launch, so the button disables at once and a
                        // second tap cannot start another join.
                        sitting.value = true
                        notice.value = ""
                        scope.launch {
                            // After joinTable returns, an empty notice is taken as success and
                            // opens the table. Any text it wrote stays on the card instead.
                            joinTable(client, table, notice, sitting)
                            if (notice.value.isEmpty()) open?.invoke(invite.table)
                        }
                    },
                    Modifier.padding(top = 8.dp), size = ButtonSize.Small, enabled = !sitting.value,
                )
            }
        }
    }
}
