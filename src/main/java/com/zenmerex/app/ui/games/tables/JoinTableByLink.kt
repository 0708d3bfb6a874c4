/*
 * A bottom sheet that parses a shared table link, shows its game or an unreadable-link notice, and
 * seats the user on request. The composable keeps per-link sitting and failure states. The button
 * sets sitting, clears the failure and launches the private helper, which on any throwable resets
 * sitting and fills the failure. onOpen receives the table only when the failure is still null
 * after the join.
 */
package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.games.tables.TableRules
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.ButtonKind
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.PillButton
import kotlinx.coroutines.launch
import com.zenmerex.app.core.games.tables.TableLinks
import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

/**
 * Results come back through the two passed-in states rather than a return value, so the composable
 * recomposes from them.
 */
private suspend fun joinTableByLink(client: HappierClient, link: TableLinks.Link, sitting: MutableState<Boolean>, failed: MutableState<String?>) {
    try {
        TablePlay.joinByLink(client, link)
    } catch (e: Throwable) {
        // Any thrown failure clears the sitting flag and sets an error text; success leaves both
        // states unchanged.
        sitting.value = false
        failed.value = ErrorText.of(e, "Не получилось сесть за стол — попробуйте ещё раз")
    }
}

/**
 * A table link opened from outside: which game it is, and a button to take a place at it; once
 * seated, [onOpen] gets the table to show.
 */
@Composable
fun TableLinkSheet(client: HappierClient, link: String, onOpen: (String) -> Unit, onDismiss: () -> Unit) {
    // The join runs in this scope, which is cancelled when the sheet leaves composition.
    val scope = rememberCoroutineScope()
    // The link is parsed again only when it changes; null means unreadable, which shows the notice
    // and hides the seat button.
    val read = remember(link) { TableLinks.read(link) }
    // Both states are keyed on the link, so a new link starts with no spinner and no error.
    val sitting = remember(link) { mutableStateOf(false) }
    val failed = remember(link) { mutableStateOf<String?>(null) }
    // Dismissing is ignored while a join is in flight.
    AdaptiveSheet({ if (!sitting.value) onDismiss() }) {
        // The kind is null when the link is unreadable or its game is unknown, and the title then
        // falls back to the generic wording.
        val kind = TableRules.Kind.of(read?.game)
        AppText(
            if (kind != null) "Приглашение ${kind.played}" else "Приглашение за стол",
            Modifier.padding(horizontal = 24.dp), style = MaterialTheme.typography.titleLarge,
        )
        if (read == null) {
            Notice(text = "Ссылка не читается — попросите прислать её ещё раз", error = true, modifier = Modifier.padding(16.dp))
        }
        failed.value?.let { Notice(text = it, error = true, modifier = Modifier.padding(16.dp)) }
        Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp, androidx.compose.ui.Alignment.End)) {
            PillButton("Не сейчас", onDismiss, kind = ButtonKind.Secondary, enabled = !sitting.value)
            if (read != null) PillButton(if (sitting.value) "Сажусь…" else "Сесть за стол", {
                sitting.value = true
                // The error is cleared before launching, so the check after the join sees only
                // this attempt's failure.
                failed.value = null
                scope.launch {
                    joinTableByLink(client, read, sitting, failed)
                    // On success, sitting stays true, so both buttons stay disabled.
                    if (failed.value == null) onOpen(read.table)
                }
            }, enabled = !sitting.value)
        }
    }
}
