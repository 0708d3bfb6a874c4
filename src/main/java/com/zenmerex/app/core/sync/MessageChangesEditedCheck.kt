package com.zenmerex.app.core.sync

import com.zenmerex.app.core.people.MessageChanges

/** Preview mode always reports true. */
suspend fun HappierClient.isEditedRead(context: MessageChanges.Edited): Boolean =
    if (isPreview()) true else readEdited(context)
