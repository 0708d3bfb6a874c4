package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.SavedFiles
import com.zenmerex.app.ui.files.FileTarget
import com.zenmerex.app.ui.files.SavedCopyRegistry

/**
 * The [SavedCopyRegistry] People's file bubbles wire in: the saved-files
 * ledger plus the per-message blob map, keyed by the target's path.
 */
class PeopleSavedCopies(
    private val saved: SavedFiles,
    private val blobs: Map<String, String>,
) : SavedCopyRegistry {
    /**
     * A target with no blob entry has no saved copy. Lookups then return null, and kept and forget
     * do nothing.
     */
    private fun blob(t: FileTarget) = blobs[t.path]
    override fun copyOf(t: FileTarget) = blob(t)?.let { saved.handleOf(it) }
    override fun kept(t: FileTarget, handle: String) {
        blob(t)?.let { saved.put(it, handle) }
    }
    override fun forget(t: FileTarget) {
        blob(t)?.let { saved.remove(it) }
    }
}
