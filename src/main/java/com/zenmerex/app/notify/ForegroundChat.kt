package com.zenmerex.app.notify

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Process-wide record of which chat is on screen and whether the user can read it, consulted
 * before posting or clearing notifications. [sessionId] is the chat in the foreground, or null
 * when none is.
 */
object ForegroundChat {
    /**
     * Volatile so a write on one thread is seen by readers on other threads without locking.
     */
    @Volatile var sessionId: String? = null

    /** Live check whether the app is in the foreground; true until the app installs its own. */
    @Volatile var visibility: () -> Boolean = { true }

    /** Extra hook run by [chatShown] after the chat's notifications are cleared; no-op by default. */
    @Volatile var onChatShown: (String) -> Unit = {}

    /**
     * True when the given session is visible in another window (e.g. a split-screen pane) even
     * though the app isn't in front; false by default.
     */
    @Volatile var visibleInAnotherWindow: (String) -> Boolean = { false }

    // Chats shown in extra windows, keyed by an opaque token: the session id and whether that
    // window is currently in front.
    private val windows = ConcurrentHashMap<Any, Pair<String, () -> Boolean>>()

    /** Registers [sessionId] as shown in the window identified by [token]. */
    fun showInWindow(token: Any, sessionId: String, inFront: () -> Boolean) {
        // A token maps to one chat, so registering again under the same token replaces the earlier
        // entry.
        windows[token] = sessionId to inFront
    }

    fun hideInWindow(token: Any) {
        // Removing an unknown token does nothing.
        windows.remove(token)
    }

    /**
     * On screen = the app is visible and [id] is the active chat, or a registered window showing
     * [id] is in front.
     */
    fun isOnScreen(id: String): Boolean {
        if (isAppVisible() && sessionId == id) return true
        // Each window's inFront is called on every check, so its state is live. Several windows
        // may show the same id, and any one in front is enough.
        return windows.values.any { (sid, inFront) -> sid == id && inFront() }
    }

    /** Like [isOnScreen] but also true when [id] is visible in another window (see [visibleInAnotherWindow]). */
    fun isSessionVisible(id: String): Boolean = isOnScreen(id) || visibleInAnotherWindow(id)

    /** Live check whether the user can read a chat on screen; defaults to [visibility]. */
    @Volatile var readability: () -> Boolean = { visibility() }

    /** Whether the user can currently read a chat on screen, per [readability]. */
    fun canRead(): Boolean = readability()

    /** Live check whether the user is present; true by default. */
    @Volatile var presence: () -> Boolean = { true }

    /** Whether the user is present, per [presence]. */
    fun personHere(): Boolean = presence()

    /**
     * Whether a freshly arriving notification would be read: [window]'s own check, or [canRead]
     * when it is null, and [personHere].
     */
    fun canReadIn(window: (() -> Boolean)?): Boolean = (window?.invoke() ?: canRead()) && personHere()

    /** Counter bumped by [visibilityChanged]. */
    private val changes = MutableStateFlow(0L)
    /** Ticks each time [visibilityChanged] is called, so watchers can re-check visibility. */
    val visibilityChanges: StateFlow<Long> = changes
    /**
     * The atomic update means concurrent calls each add one. A StateFlow skips equal values, so a
     * counter makes every call a new value, though a slow collector may see only the latest.
     */
    fun visibilityChanged() { changes.update { it + 1L } }

    /** Called when a chat is shown: clears its notifications and runs [onChatShown]. */
    fun chatShown(sessionId: String) {
        // Notifications are cleared before the hook runs, so the hook sees the chat with none
        // posted.
        NotificationThreads.clear(sessionId)
        onChatShown(sessionId)
    }

    /** Whether the app is currently visible, per [visibility]. */
    fun isAppVisible(): Boolean = visibility()
}
