package com.zenmerex.app.ui.people

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.zenmerex.app.ui.chat.AttachmentDraft

/** Renders the photo at an index of [photos] as one grid tile. */
private class PhotoGridItem(
    private val photos: List<AttachmentDraft>,
) {
    /**
     * i must lie in 0 until photos.size; any other index throws IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(i: Int, m: Modifier) =
        LocalPhoto(photos[i].file, m)
}
