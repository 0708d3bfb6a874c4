/*
 * Sealed, so a `when` on it must handle both cases.
 */
package com.zenmerex.app.ui.workspace

/** Что открыто в вьюере. */
internal sealed interface Viewer {
    data class File(val path: String) : Viewer
    /**
     * Diff text comes only from calling the suspending `load`.
     */
    data class Diff(val title: String, val load: suspend () -> String) : Viewer
}
