/*
 * Wraps going back on the shared people page stack as a no-argument callback.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState

private class PeopleBackAction2(
    private val stack: MutableState<List<PeoplePage>>,
) : () -> Unit {
    override fun invoke() {
        back(stack)
    }
}
