package com.zenmerex.app.ui.notes

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.plans.NoteFiles
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AppText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.util.concurrent.CancellationException

// Loads a note's picture in the background and shows it, a loading placeholder, or an error.
@Composable
fun NotePicture(
    client: HappierClient,
    ref: PeopleFiles.Ref,
    root: File,
    modifier: Modifier,
) {
    val blob = ref.blob
    // Both states are keyed on the blob, so a new picture starts blank and not failed.
    var bitmap by remember(blob) { mutableStateOf<ImageBitmap?>(null) }
    var failed by remember(blob) { mutableStateOf(false) }

    LaunchedEffect(blob) {
        try {
            val file = NoteFiles.open(client, ref, root)
            bitmap = withContext(Dispatchers.IO) { decodeNoteBitmap(file) }
            // A decode that returns null counts as a failure.
            if (bitmap == null) failed = true
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            failed = true
        }
    }

    // Prefers the stored width and height when both are positive, then the decoded bitmap's size,
    // then 4:3. For example, 1200x900 gives 1.33. The bitmap height is floored at 1 to avoid
    // dividing by zero.
    val ratio = ref.width?.takeIf { it > 0 }?.let { w ->
        ref.height?.takeIf { it > 0 }?.let { h -> w.toFloat() / h }
    } ?: bitmap?.let { it.width.toFloat() / it.height.coerceAtLeast(1) }
    ?: (4f / 3f)

    val b = bitmap
    if (b != null) {
        Image(
            bitmap = b,
            contentDescription = ref.name,
            modifier = modifier.aspectRatio(ratio.coerceIn(0.4f, 3f)),
            contentScale = ContentScale.Crop,
        )
    } else {
        // The placeholder uses the same clamped ratio, so the layout keeps its size when the image
        // arrives.
        Box(
            modifier = modifier
                .aspectRatio(ratio.coerceIn(0.4f, 3f))
                .background(MaterialTheme.colorScheme.surfaceContainerHigh),
            contentAlignment = Alignment.Center,
        ) {
            if (failed) {
                AppText(
                    "Картинка не загрузилась",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            }
        }
    }
}
