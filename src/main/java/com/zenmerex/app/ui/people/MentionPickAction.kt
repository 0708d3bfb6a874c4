/*
 * Binds a member to onPick as a no-argument action that passes that member when run.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.People

internal class MentionPickAction(
    private val onPick: (People.Member) -> Unit,
    private val m: People.Member,
) : () -> Unit {
    override fun invoke() = onPick(m)
}
