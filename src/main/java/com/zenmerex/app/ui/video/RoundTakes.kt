/*
 * Runs one round video recording ("take") at a time and publishes elapsed time, camera facing and
 * zoom as Compose state, while subclasses do the real camera work through the abstract hooks.
 * start creates a Take and calls open. The subclass then reports back through opened, progress,
 * finished and failed, and each take is finalized once, with its file or null handed to the stop
 * callback. take is the live take and finishing is a stopped take still being closed; while either
 * is set, start refuses a new one.
 */
package com.zenmerex.app.ui.video

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File

// Общая логика видеокружка: один активный дубль, зум для каждой камеры и выдача готового файла.
abstract class RoundTakes<H : Any> : RoundCamera {
    final override var elapsedMs by mutableLongStateOf(0L)
        private set

    final override var front by mutableStateOf(true)
        private set

    final override var zoom by mutableFloatStateOf(1f)
        private set

    final override var maxZoom by mutableFloatStateOf(1f)
        private set

    final override var starting by mutableStateOf(false)
        private set

    /**
     * Zoom remembered per facing, keyed by the front flag; a missing key reads as 1x in zoomOf.
     */
    private val zooms = HashMap<Boolean, Float>()

    protected val current: Take? get() = take
    private var take: Take? = null
    /**
     * Set only when stop finds an active recording, and cleared when finished or failed finalizes
     * that take.
     */
    private var finishing: Take? = null

    protected abstract fun permissionProblem(): String?
    protected abstract fun askAccess(then: (RecordTrouble?) -> Unit)
    protected abstract fun open(take: Take)
    protected abstract fun stopRecording(take: Take)
    protected abstract fun abort(take: Take)
    protected abstract fun release()
    protected abstract fun turnTo(take: Take, front: Boolean)
    protected abstract fun applyZoom(take: Take, factor: Float)

    protected fun zoomOf(front: Boolean) = zooms[front] ?: 1f

    protected fun zoomLimit(front: Boolean, max: Float) {
        // Limits reported for the facing not on screen are ignored. Otherwise the stored zoom is
        // re-clamped: stored 4 with a reported max of 3 becomes 3.
        if (front != this.front) return
        maxZoom = max.coerceIn(1f, 5f)
        zooms[front] = zoomOf(front).coerceIn(1f, maxZoom)
        zoom = zooms[front] ?: 1f
    }

    final override fun zoomTo(factor: Float) {
        val take = take ?: return
        // A maxZoom of 1 means no limit has been reported yet or the camera cannot zoom, so
        // pinches do nothing.
        if (maxZoom <= 1f) return
        val clamped = factor.coerceIn(1f, maxZoom)
        if (clamped == zoom) return
        zooms[front] = clamped
        zoom = clamped
        applyZoom(take, clamped)
    }

    final override fun withAccess(then: (RecordTrouble?) -> Unit) {
        if (!available) then(RecordTrouble.CameraMissing) else askAccess(then)
    }

    inner class Take(
        val file: File,
        internal val onFailed: (String) -> Unit,
        internal val onLimit: () -> Unit,
    ) {
        var recording: H? = null
        internal var cancelled = false
        internal var stopped = false
        internal var done: ((File?) -> Unit)? = null
        internal var finalized = false
        internal var result: File? = null

        /**
         * done is cleared before the call, so the callback runs at most once even if deliver is
         * reached twice.
         */
        internal fun deliver() {
            val cb = done ?: return
            done = null
            cb(result)
        }
    }

    final override fun start(file: File, onFailed: (String) -> Unit, onLimit: () -> Unit) {
        if (!available) {
            onFailed("На телефоне нет фронтальной камеры")
            return
        }
        permissionProblem()?.let {
            onFailed(it)
            return
        }
        if (take != null || finishing != null) {
            onFailed("Подождите секунду: предыдущее видеосообщение ещё сохраняется")
            return
        }
        val opening = Take(file, onFailed, onLimit)
        take = opening
        elapsedMs = 0L
        front = true
        starting = true
        zooms.clear()
        zoom = 1f
        maxZoom = 1f
        open(opening)
    }

    final override fun turn() {
        val take = take ?: return
        if (!canTurn) return
        front = !front
        zoom = zoomOf(front)
        // Until the new camera reports its limit through zoomLimit, maxZoom stays 1 and zoomTo is
        // ignored.
        maxZoom = 1f
        turnTo(take, front)
    }

    final override fun stop(onDone: (File?) -> Unit) {
        val take = take
        if (take == null) {
            onDone(null)
            return
        }
        this.take = null
        starting = false
        take.done = onDone
        take.stopped = true
        // A finalized take delivers at once, and a running recording delivers later from finished.
        // A take still opening has no recording yet, so opened delivers when open completes.
        when {
            take.finalized -> take.deliver()
            take.recording != null -> {
                finishing = take
                stopRecording(take)
            }
        }
    }

    final override fun cancel() {
        val take = take ?: return
        this.take = null
        starting = false
        take.cancelled = true
        take.done = null
        // With no recording yet, the camera is released directly; a saved file from a finalized
        // take is removed.
        if (take.recording != null) abort(take) else release()
        if (take.finalized) take.result?.delete()
    }

    /**
     * Returns true only when the subclass should go on recording. A take stopped or cancelled
     * while opening is finalized here with a null result.
     */
    protected fun opened(take: Take): Boolean {
        if (take.finalized) return false
        if (take.cancelled || take.stopped) {
            take.finalized = true
            take.deliver()
            return false
        }
        return true
    }

    protected fun progress(take: Take, ms: Long) {
        // Reports from a take that is no longer current leave the shown state alone.
        if (this.take === take) {
            elapsedMs = ms
            starting = false
        }
    }

    protected fun finished(take: Take, written: Boolean, limit: Boolean = false) {
        if (take.finalized) return
        val saved = !take.cancelled && written && take.file.length() > 0L
        // An unsaved end that nobody asked for (not cancelled, no stop callback, still current) is
        // reported as a failure instead.
        if (!saved && !take.cancelled && take.done == null && this.take === take) {
            failed(take, "Видеосообщение не записалось")
            return
        }
        take.recording = null
        take.finalized = true
        take.result = if (saved) take.file else null
        if (!saved) take.file.delete()
        if (finishing === take) finishing = null
        if (this.take === take || this.take == null) starting = false
        // Releases the camera only if no newer take has taken over.
        if (this.take == null || this.take === take) release()
        // onLimit fires only for a saved, still-current take that ended on its own at the limit.
        if (take.done != null) take.deliver() else if (limit && saved && this.take === take) take.onLimit()
    }

    protected fun failed(take: Take, why: String) {
        if (take.finalized) return
        if (this.take === take) this.take = null
        if (finishing === take) finishing = null
        if (this.take == null) starting = false
        take.recording = null
        take.finalized = true
        take.result = null
        take.file.delete()
        if (this.take == null) release()
        // A waiting stop callback gets null; otherwise the error reaches onFailed unless the take
        // was cancelled.
        if (take.done != null) take.deliver() else if (!take.cancelled) take.onFailed(why)
    }
}
