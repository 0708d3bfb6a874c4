package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.SavedFiles

/**
 * Runs the one-time prune of saved files, checking each entry against the picker.
 */
private class PruneSavedFiles(private val savedFiles: SavedFiles, private val picker: PeoplePicker) {
    /**
     * The picker decides which saved entries still exist when the one-time prune runs.
     */
    operator fun invoke() {
        savedFiles.pruneOnce { picker.savedExists(it) }
    }
}
