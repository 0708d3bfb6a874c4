package com.zenmerex.app.ui.people

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.desktop.DesktopDialogs
import com.zenmerex.desktop.LocalAppWindow
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Turns the picked image into a group photo off the main thread and hands it to
 *  [onPhoto]. Any failure other than cancellation goes to [onError] as text.
 *  [onPreparing] is true while the work runs and is cleared on every exit. */
suspend fun loadGroupPhotoChoice(
    onPreparing: (Boolean) -> Unit,
    onPhoto: (HappierClient.GroupPhoto) -> Unit,
    onError: (String) -> Unit,
    make: suspend () -> ByteArray,
) {
    // The flag is set before any work, so the finally below always has something to clear.
    onPreparing(true)
    try {
        val photo = withContext(Dispatchers.Default) {
            // make() also runs on Default, so reading the image stays off the main thread. A null
            // result becomes an exception and reaches onError.
            groupPhotoOf(make())
                ?: throw IllegalStateException(
                    "Эту картинку не получилось прочитать. Выберите картинку JPEG или PNG",
                )
        }
        // Runs back on the caller's context, after withContext returns.
        onPhoto(photo)
    } catch (e: CancellationException) {
        // Cancellation is passed on, not reported as an error.
        throw e
    } catch (e: Exception) {
        onError(ErrorText.of(e, "Фото не получилось"))
    } finally {
        // Also runs on cancellation, so the flag is never left on.
        onPreparing(false)
    }
}

/** The picked bytes as a group photo, or null when they are no JPEG or PNG picture. */
internal fun groupPhotoOf(bytes: ByteArray?): HappierClient.GroupPhoto? =
    bytes?.let { runCatching { HappierClient.GroupPhoto(it) }.getOrNull() }

/** The group photo button's actions: [PhotoChoice.open] picks a picture and prepares it; removing clears it when [hasPhoto]. */
@Composable
internal fun rememberGroupPhotoChoice(
    hasPhoto: Boolean,
    onPhoto: (HappierClient.GroupPhoto) -> Unit,
    onRemove: () -> Unit,
    onError: (String) -> Unit,
    onPreparing: (Boolean) -> Unit,
): PhotoChoice {
    val window = LocalAppWindow.current
    val scope = rememberCoroutineScope()
    return remember(hasPhoto, window) {
        PhotoChoice(
            open = {
                DesktopDialogs.pickFiles(window, images = true).firstOrNull()?.let { file ->
                    scope.launch { loadGroupPhotoChoice(onPreparing, onPhoto, onError) { file.readBytes() } }
                }
            },
            remove = { if (hasPhoto) onRemove() },
        )
    }
}
