/*
 * Immutable value type: only title, text, sessionId and attention are required, and every other
 * field defaults to null, false, an empty list or 1 (fresh), so callers set just what they need.
 * Being a data class, it compares by value and can be varied with copy.
 */
package com.zenmerex.desktop

import com.zenmerex.app.notify.NotifyCategory
import com.zenmerex.app.notify.WorkNotice
import java.io.File

/**
 * The texts, textKeys and textTimes lists are independent, and nothing here requires their lengths
 * to match.
 */
data class TrayMessage(
    val title: String,
    val text: String,
    val sessionId: String,
    val attention: Boolean,
    val requestId: String? = null,
    val quiet: Boolean = false,
    val icon: File? = null,
    val tag: String? = null,
    val link: String? = null,
    val update: Boolean = false,
    val latest: String? = null,
    val fresh: Int = 1,
    val texts: List<String> = emptyList(),
    val textKeys: List<String> = emptyList(),
    val textTimes: List<Long> = emptyList(),
    val personId: String? = null,
    val assistant: Boolean = false,
    val pack: String? = null,
    val previewBy: NotifyCategory? = null,
    val from: String? = null,
    val stamp: Stamp? = null,
    val workNotice: WorkNotice? = null,
) {
    /**
     * Nested value type with its own equality, so two TrayMessage instances are equal only if
     * their Stamp fields also match.
     */
    data class Stamp(val account: String?, val locked: Boolean, val readMark: Long, val previewOn: Boolean)
}
