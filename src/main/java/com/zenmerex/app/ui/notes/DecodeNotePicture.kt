package com.zenmerex.app.ui.notes

import androidx.compose.ui.graphics.ImageBitmap

import com.zenmerex.app.ui.files.decodeImage

import java.io.File

/** Декод картинки заметки с ограничением размера 1600. */
internal fun decodeNotePicture(f: File): ImageBitmap = checkNotNull(decodeImage(f, 1600))
