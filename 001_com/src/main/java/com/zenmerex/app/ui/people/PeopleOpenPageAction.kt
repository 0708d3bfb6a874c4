/*
 * Adapts opening a given people page into a one-argument callback that passes the shared page
 * stack to open.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState

private class PeopleOpenPageAction(
    private val stack: MutableState<List<PeoplePage>>,
) : (PeoplePage) -> Unit {
    override fun invoke(page: PeoplePage) {
        open(stack, page)
    }
}
