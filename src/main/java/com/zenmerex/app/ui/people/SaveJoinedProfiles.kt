package com.zenmerex.app.ui.people

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.TeamProfiles
import com.zenmerex.app.core.sync.HappierClient

/** Saves each joined assistant's team profile for the group session [sid], one after another. */
private suspend fun saveJoinedProfiles(
    joins: List<Pair<Assistants.Assistant, TeamProfiles.Profile>>,
    client: HappierClient, sid: String
) {
    // Saves run in list order; if one throws, later profiles stay unsaved.
    joins.forEach { (a, p) -> client.saveTeamProfile(a, sid, p) }
}
