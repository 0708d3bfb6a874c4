package com.zenmerex.app.ui.people

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.zenmerex.app.ui.chat.AttachmentDraft

/** Shows the picked photo at index [i] from its local file. */
internal class LocalPhotoItem(
    val photos: List<AttachmentDraft>,
) {
    @Composable
    operator fun invoke(i: Int, m: Modifier) {
        // i must be a valid index into photos, or this throws IndexOutOfBoundsException.
        LocalPhoto(photos[i].file, m)
    }
}
