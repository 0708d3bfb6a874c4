/*
 * Wraps a possibly null PDFBox document as a Compose effect result, so disposing the effect closes
 * that document.
 */
package com.zenmerex.app.ui.files

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import org.apache.pdfbox.pdmodel.PDDocument

/** Closes [document] when disposed, ignoring any failure. */
internal class PdfDocumentDisposer(
    private val document: PDDocument?,
) : DisposableEffectResult {
    override fun dispose() {
        // A null document makes disposal a no-op.
        runCatching { document?.close() }
    }
}
