/*
 * Turns a key event from the group name field into a group creation request. The handler holds
 * shared Compose state holders (busy, made, error, photo, extra) and plain values. It passes all
 * of them unchanged to createGroup. Only an Enter key-down causes that call; every other event is
 * left unhandled.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.TeamProfiles
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient

import kotlinx.coroutines.CoroutineScope

/** Pressing Enter in the group name field creates the group. */
private class GroupNameEnterKey(
    private val title: String, private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>, private val made: MutableState<HappierClient.GroupMade?>,
    private val error: MutableState<String?>, private val client: HappierClient,
    private val assistants: List<Assistants.Assistant>, private val members: List<People.Person>,
    private val uuid: String,
    private val space: String, private val photo: MutableState<HappierClient.GroupPhoto?>,
    private val joins: List<Pair<Assistants.Assistant, TeamProfiles.Profile>>,
    private val onCreated: (String) -> Unit,
    private val extra: MutableState<Map<String, String>>
) : (KeyEvent) -> Boolean {
    /**
     * Returns true only after createGroup has been called, so the event counts as consumed only
     * when a group creation was requested.
     */
    override fun invoke(e: KeyEvent): Boolean {
        // A single press sends both a KeyDown and a KeyUp event. Filtering on KeyDown means one
        // Enter press calls createGroup once, not twice.
        if (e.type != KeyEventType.KeyDown || e.key != Key.Enter) return false
        createGroup(
            title, scope, busy, made, error, client, assistants, members, uuid, space, photo,
            joins, onCreated, extra
        ); return true
    }
}
