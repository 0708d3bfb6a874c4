package com.zenmerex.app.ui.files

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.rendering.ImageType
import org.apache.pdfbox.rendering.PDFRenderer

/** Renders one page on IO and stores it in state; rendering is serialized via [lock]. Failures yield null. */
private suspend fun loadPdfPage(
    lock: Mutex,
    widthPx: Int,
    box: PDRectangle?,
    renderer: PDFRenderer,
    index: Int,
    page: MutableState<ImageBitmap?>,
) {
    val bitmap = withContext(Dispatchers.IO) {
        // Renders that share one renderer run one at a time.
        lock.withLock {
            runCatching {
                // Falls back to the A4 width in points when the page box is missing or empty.
                val widthPt = box?.width?.takeIf { it > 0 } ?: 595f
                // Scale maps points to pixels so the page fills widthPx, e.g. 1190 px over 595 pt
                // gives 2.0.
                val scale = widthPx / widthPt
                val image = renderer.renderImage(index, scale, ImageType.RGB)
                image.toComposeImageBitmap()
            }.getOrNull()
        }
    }
    // Runs back on the caller's context; a failed render sets the page to null.
    page.value = bitmap
}
