package com.zenmerex.app.ui.people

import com.zenmerex.app.core.assistants.TeamProfiles
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient

/** Everything the create action needs, gathered for one submit. */
internal data class GroupCreationSubmission(
    val title: String,
    val people: List<People.Person>,
    val photo: HappierClient.GroupPhoto?,
    val bindings: Map<String, String>,
    val profiles: Map<String, TeamProfiles.Profile>,
    val connecting: List<String>,
)
