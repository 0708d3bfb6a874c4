package com.zenmerex.app.ui.chat

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import com.zenmerex.app.ui.files.decodeImage
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Thumbnail of a local image file. Decoding happens off the main thread with
// the image bounded to 512 px; the caller's fallback is shown until a bitmap
// is available. `whole` draws the entire image rather than center-cropping it.
@Composable
fun LocalThumb(file: File, size: Dp, whole: Boolean = false, fallback: @Composable () -> Unit) {
    val path = file.path
    // Keyed on the path, so a new file starts from null and shows the fallback instead of the
    // previous file's bitmap.
    var bmp by remember(path) { mutableStateOf<ImageBitmap?>(null); }
    // Restarting on a path change cancels the earlier decode, so a slow old decode cannot
    // overwrite the new file's bitmap.
    LaunchedEffect(path) {
        // A null result keeps the fallback on screen.
        bmp = withContext(Dispatchers.IO) { decodeImage(file, 512) }
    }
    // A local copy lets the compiler smart-cast the delegated state to non-null below.
    val b = bmp
    if (b == null) {
        fallback()
    } else if (whole) {
        // Show the full image: height set to `size`, width follows aspect.
        Image(
            bitmap = b,
            contentDescription = null,
            modifier = Modifier.height(size).aspectRatio(b.width.toFloat() / b.height.coerceAtLeast(1)).clip(RoundedCornerShape(10.dp())),
            contentScale = ContentScale.Fit,
        )
    } else {
        Image(
            bitmap = b,
            contentDescription = null,
            modifier = Modifier.size(size).clip(RoundedCornerShape(10.dp())),
            contentScale = ContentScale.Crop,
        )
    }
}

private fun Int.dp(): Dp = Dp(this.toFloat())
