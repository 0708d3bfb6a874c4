package com.zenmerex.app.ui.games

import androidx.compose.runtime.MutableState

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
