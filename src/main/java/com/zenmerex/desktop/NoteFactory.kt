/*
 * Builds an UpdateCenter.Note from a title, optional text, a kind and an optional action, passing
 * each through unchanged.
 */
package com.zenmerex.desktop

import com.zenmerex.app.core.update.UpdateCenter

/**
 * Being a private object, this function is visible only within this file.
 */
private object NoteFactory : (
    String,
    String?,
    UpdateCenter.Kind,
    (() -> Unit)?,
) -> UpdateCenter.Note {
    override fun invoke(
        title: String,
        text: String?,
        kind: UpdateCenter.Kind,
        action: (() -> Unit)?,
    ): UpdateCenter.Note =
        UpdateCenter.Note(title, text, kind, action)
}
