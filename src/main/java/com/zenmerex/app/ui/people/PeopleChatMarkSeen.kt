package com.zenmerex.app.ui.people

/** Records a message key as seen, so later compositions no longer treat
 *  that message as fresh. */
class PeopleChatMarkSeen(
    private val seen: MutableSet<String>,
    private val k: String,
) : () -> Unit {
    override fun invoke() {
        // Adding a key already in the set changes nothing, so repeat calls are harmless.
        seen.add(k)
    }
}
