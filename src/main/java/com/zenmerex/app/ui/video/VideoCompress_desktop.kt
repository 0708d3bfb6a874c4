package com.zenmerex.app.ui.video

import com.zenmerex.app.core.AppLog
import com.zenmerex.desktop.video.Mf
import com.zenmerex.desktop.video.MfTranscode
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext

suspend fun compressVideo(
    src: File, out: File, quality: VideoQuality, progress: (Float) -> Unit,
): Compressed {
    // Without Mf.ready this returns NotHere before any thread is started.
    if (!Mf.ready) return Compressed.NotHere
    // The transcode blocks, so it runs on its own daemon thread and reports back through a deferred.
    val result = CompletableDeferred<String?>()
    val cancelled = AtomicBoolean(false)
    val thread = Thread({
        // Null means success and any text is the failure reason. Throwables become reasons, so the
        // deferred is always completed and await cannot hang.
        val outcome: String? =
            try {
                MfTranscode.run(src, out, quality, progress) { cancelled.get() }
            } catch (t: Throwable) {
                "transcode: ${t.message}"
            }
        result.complete(outcome)
    }, "mf-transcode")
    // As a daemon, a stuck transcode cannot keep the JVM from exiting.
    thread.isDaemon = true
    thread.start()
    val why = try {
        result.await()
    } finally {
        cancelled.set(true) // asks a still-running transcode to stop
        // Give the native call a bounded time to finish, even when this coroutine was cancelled.
        withContext(NonCancellable + Dispatchers.IO) {
            // Waits at most 10 s. After that the thread is left running and this returns anyway.
            thread.join(10_000)
        }
    }
    // A cancellation that lands exactly as the transcode finishes must still unwind — don't call a
    // dead scope "not made smaller".
    coroutineContext.ensureActive()
    if (why == null) return Compressed.Made
    AppLog.w("Video", "not made smaller: $why")
    return Compressed.Failed
}
