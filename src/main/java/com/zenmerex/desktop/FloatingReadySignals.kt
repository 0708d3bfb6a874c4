package com.zenmerex.desktop

import com.zenmerex.app.notify.WorkNotice

internal class FloatingReadySignals {
    /**
     * Insertion-ordered, so first() is always the oldest key and the trim below evicts the oldest
     * first.
     */
    private val seen = linkedSetOf<String>()

    // Returns true when the message is handled (shown now or already seen), false when it is not eligible or show() declined it.
    fun accept(message: TrayMessage, allowed: Boolean, cardExpanded: Boolean = false, show: () -> Boolean): Boolean {
        if (!allowed || cardExpanded || !message.assistant || message.attention || message.requestId != null || message.update || message.textKeys.isEmpty() || message.fresh <= 0) return false
        val key = (message.stamp?.account ?: message.workNotice?.account) +
            ":" + message.sessionId + ":" + message.textKeys.last()
        val id = message.workNotice?.let { it.account + ":" + it.sessionId + ":" + it.sourceKey }
        // A work notice whose source was already seen counts as handled without showing again.
        if (id != null && id in seen) return true
        if (key !in seen) {
            if (!show()) return false // Not shown: leave the key unseen so a later call can retry.
            seen += key
            // Recording the work-notice id too lets a repeat of the same source return true at the
            // early check.
            id?.let(seen::add)
            // Keep only the 64 most recent keys.
            while (seen.size > 64) seen.remove(seen.first())
        }
        return true
    }
}
