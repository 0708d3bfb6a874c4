/*
 * Holds at most one in-app banner as observable state; show replaces the current one and dismiss
 * clears it.
 */
package com.zenmerex.app.notify

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Active-chat in-app banner state.
 */
object InAppBanners {

    data class Banner(
        val sessionId: String,
        val category: NotifyCategory,
        val title: String,
        val text: String,
        val personId: String?,
        val assistantPack: String? = null,
    )

    private val _current = MutableStateFlow<Banner?>(null)
    val current: StateFlow<Banner?> = _current

    fun show(b: Banner) { _current.value = b }

    /** Dismiss the banner. If [sessionId] is given, only when it matches. */
    fun dismiss(sessionId: String? = null) {
        // A non-null id that differs from the current banner's session leaves it unchanged; a null
        // id clears any banner.
        _current.update { if (sessionId != null && it?.sessionId != sessionId) it else null }
    }
}
