package com.zenmerex.app.ui.files

import androidx.compose.ui.graphics.ImageBitmap

import java.io.File

/** Decodes one thumbnail of [f] at [edge]. */
private class MediaThumbDecoder(
    private val f: File,
    private val edge: Int,
) {
    /**
     * Each call decodes again; this class keeps no result between calls.
     */
    suspend operator fun invoke(): ImageBitmap? = decodeImage(f, edge)
}
