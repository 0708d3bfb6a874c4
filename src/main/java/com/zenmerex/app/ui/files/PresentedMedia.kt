package com.zenmerex.app.ui.files

import androidx.compose.runtime.mutableStateMapOf

import com.zenmerex.app.core.contracts.AttachmentHandle

/**
 * The views actually on screen, by their handle. A snapshot map, so readers see the live views.
 */
class PresentedMedia {
    private val views = mutableStateMapOf<Any, Pair<AttachmentHandle, () -> Boolean>>()

    /**
     * Whether any view on screen holds [handle] and its validity check still passes.
     */
    fun ready(handle: AttachmentHandle): Boolean = views.values.any { it.first == handle && it.second() }

    /** Registers a view of [handle] checked by [valid]; closing the result removes that view only. */
    fun mount(
        handle: AttachmentHandle,
        valid: () -> Boolean,
    ): AutoCloseable {
        // A fresh token per mount keeps two views of the same handle as separate entries, so
        // closing one leaves the other.
        val token = Any()
        views[token] = handle to valid
        return AutoCloseable { views.remove(token) }
    }
}
