/*
 * Shows a sheet listing the user's friends. Tapping one opens a game table with that friend
 * through the client and passes the new table id to the caller. The composable loads friends once
 * per client and keeps the list, the error text and a busy flag in remembered state. It hands the
 * error text and busy flag to the suspend helper, which clears busy and sets the error when the
 * table can't be opened.
 */
package com.zenmerex.app.ui.games

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.people.People
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.NavRow
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.RowDivider
import kotlinx.coroutines.launch

import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.games.tables.TableRules
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

/** Открыть стол со знакомым. */
private suspend fun playWithFriend(
    onOpened: (String) -> Unit,
    client: HappierClient,
    name: String,
    kind: TableRules.Kind,
    personId: String,
    failed: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // The missing-friend error and any exception from the friends call or lobbyWith all end up in
    // this result, so one failure path handles them.
    val result = runCatching {
        // A person not among friends throws here, so the failure path reports it with the name.
        val friend = client.friends().firstOrNull { it.id == personId }
            ?: error("$name пока не в друзьях")
        TablePlay.lobbyWith(client, kind, friend)
    }
    result.onFailure { e ->
        failed.value = ErrorText.of(
            e,
            "Не получилось начать партию — проверьте связь и попробуйте ещё раз",
        )
    }
    val id = result.getOrNull()
    // Busy clears on success and failure alike, before navigating.
    busy.value = false
    if (id != null) {
        onOpened(id)
    } else if (failed.value == null) {
        failed.value =
            "Не получилось начать партию — проверьте связь и попробуйте ещё раз"
    }
}

/**
 * Pick a friend to play [kind] with: the table is opened with them invited, and [onOpened] gets
 * its id.
 */
@Composable
fun PlayWithFriend(client: HappierClient, kind: TableRules.Kind, onDismiss: () -> Unit, onOpened: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    // Null means the load hasn't finished and shows as a loading line, which is different from an
    // empty list of friends.
    val friends = remember { mutableStateOf<List<People.Person>?>(null) }
    val failed = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Keyed on client, so the list reloads when a different client is passed; only people whose
    // relation is Friend are kept.
    LaunchedEffect(client) {
        runCatching { client.friends().filter { it.relation == People.Relation.Friend } }
            .onSuccess { friends.value = it }
            .onFailure { failed.value = ErrorText.of(it, "Не получилось загрузить друзей") }
    }
    // Dismissal is ignored while a table is being opened, so the sheet stays up until the helper
    // reports back.
    AdaptiveSheet({ if (!busy.value) onDismiss() }) {
        AppText("Играть ${kind.played} с другом", Modifier.padding(horizontal = 24.dp), style = MaterialTheme.typography.titleLarge)
        failed.value?.let { Notice(text = it, error = true, modifier = Modifier.padding(16.dp)) }
        val list = friends.value
        when {
            list == null -> AppText("Загружаю друзей…", Modifier.padding(24.dp))
            list.isEmpty() -> AppText("Друзей пока нет — добавьте их в «Людях»", Modifier.padding(24.dp))
            else -> Group(modifier = Modifier.padding(16.dp)) {
                list.forEachIndexed { i, p ->
                    if (i > 0) RowDivider()
                    // For firstName "Ann" and lastName null this gives "Ann"; when both are null
                    // or blank the joined text is blank and username is shown instead.
                    val name = listOfNotNull(p.firstName, p.lastName).joinToString(" ").ifBlank { p.username }
                    // Rows turn disabled while busy, which blocks new taps until the helper clears
                    // the flag.
                    NavRow(title = name, icon = Icons.Outlined.Person, hue = Hue.Blue, enabled = !busy.value) {
                        busy.value = true
                        failed.value = null
                        // Failed was cleared just before this launch, which hides the previous
                        // error; the name is passed so a missing-friend error can mention it.
                        scope.launch { playWithFriend(onOpened, client, name, kind, p.id, failed, busy) }
                    }
                }
            }
        }
    }
}
