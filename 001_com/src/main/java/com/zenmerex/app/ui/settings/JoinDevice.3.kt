package com.zenmerex.app.ui.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.createBitmap
import androidx.core.graphics.set
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.CardSurface

// Pairing screens: the QR code view, the waiting spinner and the approval request.
@Composable
fun PairingQr(
    link: String,
    embedded: Boolean,
    text: String,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CardSurface(containerColor = Color.White) {
            // The QR matrix is only re-encoded when the link or the embedded flag changes. An
            // encode that throws (for example, content too long for a QR code) leaves qr null, so
            // the spinner below is shown in place of the code.
            val qr = remember(link, embedded) {
                runCatching {
                    // Embedded codes use the highest error-correction level (H) with a one-module
                    // quiet zone. Other codes keep the library's default level with a two-module
                    // margin.
                    val hints = if (embedded) {
                        mapOf(
                            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.H,
                            EncodeHintType.MARGIN to 1,
                        )
                    } else {
                        mapOf(EncodeHintType.MARGIN to 2)
                    }
                    // Encoding targets a 480×480 pixel matrix, which the Image then scales down to
                    // 220dp.
                    QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, 480, 480, hints)
                }.getOrNull()
            }
            if (qr != null) {
                val ink = MaterialTheme.colorScheme.onSurface.toArgb()
                val paper = Color.White.toArgb()
                // Colors are part of the key, so a theme change rebuilds the bitmap. Filling
                // 480×480 means 230,400 pixel writes, so this must not run on every recomposition.
                val bitmap = remember(qr, ink, paper) {
                    val bmp = createBitmap(qr.width, qr.height)
                    for (x in 0 until qr.width) {
                        for (y in 0 until qr.height) {
                            bmp[x, y] = if (qr[x, y]) ink else paper
                        }
                    }
                    bmp
                }
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = "QR-код",
                    modifier = Modifier.size(220.dp),
                )
            } else {
                CircularProgressIndicator(modifier = Modifier.padding(40.dp))
            }
        }
        AppText(
            text = text,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            textStyle = MaterialTheme.typography.bodyMedium,
        )
    }
}
@Composable
fun PairingStarting() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 48.dp),
        contentAlignment = Alignment.Center,
    ) { CircularProgressIndicator() }
}
@Composable
internal fun PairingRequest(
    device: String,
    code: String,
    busy: Boolean,
    approve: String? = "Коды совпадают — впустить",
    decline: String? = "Это не моё устройство",
    prompt: String? = "Код на новом устройстве должен быть тем же:",
    onDecline: () -> Unit,
    onApprove: () -> Unit,
) {
    CardSurface(modifier = Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(device, color = MaterialTheme.colorScheme.onSurface)
            AppText(prompt.orEmpty(), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Digits are spaced two apart for reading aloud. For example, "4821" becomes "4  8  2
            // 1", and an empty code shows an empty line.
            Text(
                text = code.chunked(1).joinToString("  "),
                fontSize = 32.sp,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
            )
            // While busy, approve is disabled and shows a spinner. Decline stays clickable.
            Button(onApprove, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                if (busy) CircularProgressIndicator() else Text(approve.orEmpty())
            }
            TextButton(onDecline, modifier = Modifier.fillMaxWidth()) { Text(decline.orEmpty()) }
        }
    }
}
