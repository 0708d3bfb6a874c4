package com.zenmerex.app.ui.achievements

import androidx.compose.ui.graphics.ImageBitmap
import com.zenmerex.app.ui.people.encodeJpeg

/** Кодирует картинку достижения для отправки в JPEG с качеством 92. */
internal suspend fun sharePictureJpeg(image: ImageBitmap): ByteArray = requireNotNull(encodeJpeg(image, 92))
