package com.zenmerex.app.ui.people

import androidx.compose.ui.graphics.ImageBitmap
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.sync.HappierClient

/** Миниатюра из ref либо байты через клиент; ошибка загрузки или декода даёт null. */
internal suspend fun loadGroupPicture(
    small: Boolean,
    ref: PeopleFiles.Ref,
    client: HappierClient,
    sessionId: String,
    side: Int,
): ImageBitmap? {
    // When small, the thumbnail in ref is used, and the file is fetched only if thumbBytes()
    // returns null.
    val bytes = if (small) ref.thumbBytes() ?: runCatching { client.peopleFile(sessionId, ref) }.getOrNull()
    else runCatching { client.peopleFile(sessionId, ref) }.getOrNull()
    // Small pictures always decode at 200, ignoring side.
    return bytes?.let { runCatching { decodeImageBytes(it, if (small) 200 else side) }.getOrNull() }
}
