/*
 * Holds the mentionable members, the optional current user id and a name map.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.People

class MentionSource(
    val members: List<People.Member>,
    val myId: String?,
    val names: Map<String, String>,
)
