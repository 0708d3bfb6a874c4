/*
 * Turns a picked avatar image into a decoded bitmap, copying the source into the spool folder on
 * the first load and reusing that copy afterwards. Load and close both run on the IO dispatcher
 * under one mutex, so close waits for a load in progress, and any load after close fails.
 */
package com.zenmerex.app.ui.people

import androidx.compose.ui.graphics.ImageBitmap
import com.zenmerex.app.ui.chat.AttachmentDraft
import com.zenmerex.app.ui.chat.AttachmentSource
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Выбранное фото аватара. Источник копируется в [spool] один раз; повторная загрузка
 * использует ту же копию, а закрытие удаляет её.
 */
internal class PendingAvatarPhoto(
    private val source: AttachmentSource,
    private val spool: File,
) {
    private val lock = Mutex()
    private var draft: AttachmentDraft? = null
    private var closed = false

    suspend fun load(): ImageBitmap = withContext(Dispatchers.IO) {
        lock.withLock {
            check(!closed) { "Выбор фотографии уже закрыт" }
            spool.mkdirs()
            // Copies only while no draft exists, so a repeated load reads the same spooled file
            // rather than the source again.
            val ready = draft ?: source.copyInto(spool).also { draft = it }
            val bytes = prepareAvatar(ready.file)
                ?: error("Эту картинку не получилось прочитать. Выберите картинку JPEG или PNG")
            decodeImageBytes(bytes, 1600)
                ?: error("Эту картинку не получилось прочитать")
        }
    }

    suspend fun close() = withContext(Dispatchers.IO) {
        lock.withLock {
            // Set before deleting, so a load waiting on this lock fails its check instead of
            // copying again.
            closed = true
            draft?.file?.delete()
            draft = null
        }
    }
}
