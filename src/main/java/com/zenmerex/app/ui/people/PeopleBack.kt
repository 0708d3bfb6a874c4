package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState

// Back action bound to the page stack.
internal class PeopleBack(
    private val stack: MutableState<List<PeoplePage>>,
    private val back: (MutableState<List<PeoplePage>>) -> Unit,
) : () -> Unit {
    /**
     * The state holder is passed, not its value, so back always acts on the current stack.
     */
    override fun invoke() = back(stack)
}
