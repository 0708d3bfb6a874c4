package com.zenmerex.app.ui.media

import androidx.compose.ui.graphics.ImageBitmap
import com.zenmerex.app.ui.people.decodeImageBytes

/** Обложка из байтов; при ошибке декодирования — null. */
fun decodeCover(bytes: ByteArray): ImageBitmap? =
    try {
        // Catching Throwable also covers Errors such as OutOfMemoryError, so decode failures never
        // escape.
        decodeImageBytes(bytes, 256)
    } catch (_: Throwable) {
        null
    }
