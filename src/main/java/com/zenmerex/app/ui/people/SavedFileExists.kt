/*
 * Asks FileActions.savedExists whether the saved entry named by savedBefore exists.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.ui.files.FileActions

private fun savedFileExists(
    actions: FileActions,
    savedBefore: String,
): Boolean = actions.savedExists(savedBefore)
