/*
 * Pairs a message key with its people file reference and the target used to open it.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.ui.files.FileTarget

data class PeopleGalleryItem(
    val messageKey: String,
    val file: PeopleFiles.Ref,
    val target: FileTarget,
)
