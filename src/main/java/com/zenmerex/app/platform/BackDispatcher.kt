package com.zenmerex.app.platform

/**
 * The platform's system-Back dispatcher. Last enabled entry wins, so a
 * nested overlay shadows the one beneath it.
 */
object BackDispatcher {

    class Entry(enabled: Boolean, val onBack: () -> Unit) {
        /**
         * Volatile because owners flip this without taking the dispatcher lock.
         */
        @Volatile var enabled: Boolean = enabled
    }

    private val entries = mutableListOf<Entry>()

    /**
     * Register a back action. Keep the handle and flip [Entry.enabled] as
     * state changes; [unregister] when the owner goes away.
     */
    @Synchronized
    fun register(e: Entry) { entries.add(e) }

    @Synchronized
    fun unregister(e: Entry) { entries.remove(e) }

    /**
     * Run the top enabled entry's action on the caller's thread.
     * Returns `true` if an enabled entry consumed the event.
     */
    fun dispatch(): Boolean {
        // The lock covers only the lookup, so a slow onBack never blocks register or unregister on
        // other threads.
        val e = synchronized(this) { entries.lastOrNull { it.enabled } } ?: return false
        e.onBack()
        return true
    }
}
