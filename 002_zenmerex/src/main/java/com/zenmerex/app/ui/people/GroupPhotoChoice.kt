package com.zenmerex.app.ui.people

import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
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
