package com.zenmerex.app.ui.assistants

import com.zenmerex.app.core.assistants.TeamProfiles

/** Участники, которых можно добавить в команду, и действие добавления. */
internal class TeamJoin(
    val peers: List<TeamPeer>,
    val onAdd: (TeamProfiles.Profile) -> Unit,
)
