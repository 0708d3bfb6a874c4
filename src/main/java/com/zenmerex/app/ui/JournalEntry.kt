/*
 * Immutable value pairing a title with a detail that defaults to null.
 */
package com.zenmerex.app.ui

data class JournalEntry(val title: String, val detail: String? = null)
