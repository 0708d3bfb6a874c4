package com.zenmerex.app.core.people

/** Every edited record counts as confirmed. */
private class EditedConfirmed : suspend (MessageChanges.Edited) -> Boolean {
    /**
     * Always true, whatever the record holds; nothing in it is checked.
     */
    override suspend fun invoke(edited: MessageChanges.Edited): Boolean = true
}
