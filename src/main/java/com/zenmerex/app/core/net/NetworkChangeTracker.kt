package com.zenmerex.app.core.net

/**
 * Первый вызов [isChange] после создания или [reset] возвращает false,
 * последующие — true.
 */
class NetworkChangeTracker {
    private var seen = false

    /**
     * Synchronized so two concurrent first calls cannot both return false.
     */
    fun isChange(): Boolean = synchronized(this) {
        val changed = seen
        seen = true
        changed
    }

    fun reset() {
        synchronized(this) { seen = false }
    }
}
