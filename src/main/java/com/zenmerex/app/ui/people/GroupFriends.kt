package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.People

/** Состояние «друзья в этом чате». */
internal class GroupFriends(
    val people: List<People.Person>?,
    val failed: String?,
    val own: List<OwnPick>,
    val faces: Map<String, String>,
)
