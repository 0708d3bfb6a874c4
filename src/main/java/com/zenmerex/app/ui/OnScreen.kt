package com.zenmerex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember

/**
 * The name of what is currently on screen.
 *
 * Screens register their name while they are shown ([ScreenName]); callers read the current name through
 * [label]. Each name carries a [Depth]: among the registered names the deepest wins, and ties go to
 * whichever name was registered last. A name may also carry a [host]; [label] only considers names
 * whose host is the same instance as the one it is asked about.
 */
object OnScreen {
    /**
     * Declaration order is the ranking used by label: Shell is shallowest and Over deepest, so
     * reordering these changes which name wins.
     */
    enum class Depth { Shell, Page, Over }

    private class Name(val key: Any, val words: String, val depth: Depth, val order: Long, val host: Any?)

    private val lock = Any()
    private val names = mutableListOf<Name>()
    private var counter = 0L

    /**
     * The current name for [host]: the deepest registered name, the most recently registered one on a tie,
     * or null when none is registered.
     */
    fun label(host: Any? = null): String? = synchronized(lock) {
        names
            .filter { it.host === host }
            .maxWithOrNull(compareBy<Name> { it.depth }.thenBy { it.order })
            ?.words
    }

    internal fun put(key: Any, words: String, depth: Depth, host: Any? = null) {
        synchronized(lock) {
            // Dropping the key's old entry first keeps one name per key, and a re-put gets a fresh
            // order, so it wins ties again.
            names.removeAll { it.key === key }
            names += Name(key, words, depth, ++counter, host)
        }
    }

    internal fun remove(key: Any) {
        synchronized(lock) { names.removeAll { it.key === key } }
    }
}

/**
 * Registers [words] as the name of the current screen with [OnScreen] while this call is composed.
 *
 * Keyed by this call site, so each call holds at most one name and removes it when it leaves the
 * composition. [depth] defaults to [OnScreen.Depth.Page]. A null or blank name is not registered.
 */
@Composable
fun ScreenName(words: String?, depth: OnScreen.Depth = OnScreen.Depth.Page) {
    val key = remember { Any() }
    val host = LocalTalkHost.current
    // Changing words, depth or host removes the old entry and registers again, so the changed name
    // wins ties as the newest.
    DisposableEffect(words, depth, host) {
        if (!words.isNullOrBlank()) OnScreen.put(key, words, depth, host)
        onDispose { OnScreen.remove(key) }
    }
}
