/*
 * Encodes a string as a QR matrix with zxing and paints it in Compose. qrMatrix builds the bit
 * matrix, and QrCode caches it per text, then draws each set module as a black square on a
 * rounded, padded white box.
 */
package com.zenmerex.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/** Encode text as a QR Code matrix (zxing), zero margin, error correction M. */
fun qrMatrix(text: String): BitMatrix {
    val writer = QRCodeWriter()
    val hints = mapOf(
        EncodeHintType.MARGIN to 0,
        EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
    )
    // A requested width and height of 0 leave the matrix at its natural size, one bit per module,
    // and MARGIN 0 drops the built-in quiet zone, so the 16.dp padding in QrCode supplies it.
    return writer.encode(text, BarcodeFormat.QR_CODE, 0, 0, hints)
}

/** Display a QR Code on a white background with quiet-zone padding. */
@Composable
fun QrCode(text: String, modifier: Modifier = Modifier) {
    // Keyed on text, so recompositions with the same string reuse the matrix instead of
    // re-encoding.
    val matrix = remember(text) { qrMatrix(text) }
    Box(
        modifier
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .padding(16.dp),
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // The smaller side decides the cell so the code stays square and inside the canvas,
            // e.g. a 210x300 px canvas and a 21-module matrix give 10 px cells.
            val cell = minOf(size.width, size.height) / matrix.width
            for (y in 0 until matrix.height) {
                for (x in 0 until matrix.width) {
                    if (matrix[x, y]) {
                        // Each square is drawn half a pixel larger so fractional cell sizes leave
                        // no hairline seams between neighbouring modules.
                        drawRect(
                            color = Color.Black,
                            topLeft = Offset(x * cell, y * cell),
                            size = Size(cell + 0.5f, cell + 0.5f),
                        )
                    }
                }
            }
        }
    }
}
