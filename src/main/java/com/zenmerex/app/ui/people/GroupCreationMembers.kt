/*
 * Holds people, two assistant lists and a string-to-string bindings map as one immutable value.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.people.People

internal data class GroupCreationMembers(
    val people: List<People.Person>,
    val connecting: List<Assistants.Assistant>,
    val assistants: List<Assistants.Assistant>,
    val bindings: Map<String, String>,
)
