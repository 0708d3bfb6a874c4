package com.zenmerex.app.ui.people

/**
 * The message has been on screen: never animate it again.
 */
internal class SeenAction(
    private val seen: MutableSet<String>,
    private val k: String,
) : () -> Unit {
    override fun invoke() {
        // Adding a key already present changes nothing, so repeated calls are harmless.
        seen.add(k)
    }
}
