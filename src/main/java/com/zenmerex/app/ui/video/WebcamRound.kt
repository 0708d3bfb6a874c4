/*
 * Adapts a WebcamSource to RoundCamera for round video messages. start opens a recording with
 * source.record and wraps it in a Take. The record callbacks run through ui, and each one checks
 * whether its Take is still current before touching Compose state. stop hands the Take to
 * finishing until finished or failed arrives, and cancel drops it and deletes its file. Camera
 * counts from refresh or withAccess set available and canTurn, and Preview draws the current
 * take's frames.
 */
package com.zenmerex.app.ui.video

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape

import com.zenmerex.app.core.AppLog
import com.zenmerex.desktop.video.FrameRing

import java.io.File

import javax.swing.SwingUtilities

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Кружок с веб-камеры. Запись ведёт [WebcamSource], живое превью рисуется
 * [FrameCanvas]. Все обратные вызовы [WebcamEvents] переводятся в поток
 * интерфейса через [ui] и только там трогают Compose-состояние.
 */
class WebcamRound(
    private val source: WebcamSource,
    private val ui: (() -> Unit) -> Unit = { job -> SwingUtilities.invokeLater { job() } },
) : RoundCamera {
    // Set only by refresh or by the background count in withAccess; start refuses to record while
    // it is false.
    private var availableState by mutableStateOf(false)
    override val available get() = availableState

    private var elapsedMsState by mutableLongStateOf(0L)
    override val elapsedMs get() = elapsedMsState
    private var noteState by mutableStateOf<String?>(null)
    override val note get() = noteState

    // True only with two or more cameras. With a count of 1 it stays false, so turn does nothing.
    private var canTurnState by mutableStateOf(false)
    override val canTurn get() = canTurnState
    // Both values are reset to 1 on each start and are later set by zoomable events; while maxZoom
    // stays at 1, zoomTo ignores requests.
    private var maxZoomState by mutableFloatStateOf(1f)
    private var zoomState by mutableFloatStateOf(1f)
    override val maxZoom get() = maxZoomState
    override val zoom get() = zoomState
    // Mirrors opening, which is true from start until the current take's first progress, failed or
    // finished event.
    override val starting get() = opening
    override val offered get() = true
    override val canLight get() = false

    /** Кадры живого окна текущей записи; `null`, пока записи нет. */
    private var frames by mutableStateOf<FrameRing?>(null)

    /** Камера открывается, а первого кадра ещё не было. */
    private var opening by mutableStateOf(false)

    // The recording in progress. start sets it, and stop, cancel and failed clear it; event
    // handlers compare against it by identity so that events from an abandoned take are ignored.
    private var take: Take? = null

    /** Остановленная запись, которая ещё дописывает файл; новая до её окончания не начинается. */
    private var finishing: Take? = null

    /**
     * Номер последнего запроса доступа. Ответ [withAccess] отдаётся, только если
     * с тех пор не было нового запроса или [cancel].
     */
    @Volatile
    private var asking = 0

    // Exact message texts are matched first. Any other text starting with the not-switched-on
    // prefix also maps to CameraMissing, and unknown text gives null.
    override fun troubleOf(why: String): RecordTrouble? = when (why) {
        "Доступ к камере выключен в настройках Windows: «Параметры» → «Конфиденциальность» → «Камера»" ->
            RecordTrouble.CameraDenied
        "Камера не найдена",
        "Камера занята другой программой — закройте её и попробуйте снова",
        "Камера занята другой программой или доступ к ней выключен в настройках Windows («Конфиденциальность» → «Камера»)",
        "Камера отключилась",
        "Камера не включилась" -> RecordTrouble.CameraMissing
        else -> if (why.startsWith("Камера не включилась")) RecordTrouble.CameraMissing else null
    }

    // A failing count is logged and treated as zero cameras, so the camera becomes unavailable;
    // the state is assigned after withContext returns to the caller's context.
    suspend fun refresh() {
        // Перечисление камер может быть долгим, поэтому вне потока интерфейса
        val count = withContext(Dispatchers.IO) {
            runCatching { source.cameras() }
                .onFailure { AppLog.w("Webcam", "cameras: ${it.message}", it) }
                .getOrDefault(0)
        }
        availableState = count > 0
        canTurnState = count > 1
    }

    /**
     * Проверяет, можно ли снимать: запрет доступа сообщается сразу, иначе камеры
     * пересчитываются в фоновом потоке и ответ приходит в поток интерфейса.
     */
    override fun withAccess(then: (RecordTrouble?) -> Unit) {
        // A denial is reported synchronously, and a camera already known to be available is
        // answered at once without a new count.
        if (source.denied()) {
            then(RecordTrouble.CameraDenied)
            return
        }
        if (available) {
            then(null)
            return
        }
        // asking is incremented before it is captured, so any later withAccess or cancel makes
        // this reply stale.
        asking++
        val asked = asking
        // It runs as a daemon thread so it does not keep the JVM alive; the count itself blocks
        // here.
        Thread({
            val reply = runCatching { source.cameras() }
                .onFailure { AppLog.w("Webcam", "cameras: ${it.message}", it) }
                .getOrDefault(0)
            ui {
                availableState = reply > 0
                canTurnState = reply > 1
                // The counts are stored even when the reply is stale, but then is called only for
                // the newest request. For example, if asked is 3 and cancel raises asking to 4,
                // then is never called.
                if (asked == asking) then(if (reply > 0) null else RecordTrouble.CameraMissing)
            }
        }, "webcam-count").apply { isDaemon = true }.start()
    }

    override fun turn() {
        if (canTurn) take?.recording?.turn()
    }

    override fun zoomTo(factor: Float) {
        val recording = take?.recording ?: return
        // The factor is clamped into 1..maxZoom, so with maxZoom 4 a factor of 6 becomes 4; an
        // unchanged value sends nothing to the recording.
        if (maxZoom <= 1f) return
        val to = factor.coerceIn(1f, maxZoom)
        if (to == zoom) return
        zoomState = to
        recording.zoomTo(to)
    }

    override fun start(file: File, onFailed: (String) -> Unit, onLimit: () -> Unit) {
        // Only one take may be active at a time, and a stopped take that is still writing counts
        // as active.
        if (take != null || finishing != null) {
            onFailed("Подождите секунду: предыдущее видеосообщение ещё сохраняется")
            return
        }
        if (!available) {
            onFailed("Камера не найдена")
            return
        }

        val take = Take(file, onFailed, onLimit)
        this.take = take

        elapsedMsState = 0L
        noteState = null
        opening = true
        zoomState = 1f
        maxZoomState = 1f
        val opened = source.record(file, 60_000L, object : WebcamEvents {
            // События, пришедшие от уже оставленной записи, текущую не трогают
            override fun progress(ms: Long) = ui {
                // A first progress from the current take also ends opening.
                if (this@WebcamRound.take !== take) return@ui
                elapsedMsState = ms
                opening = false
            }

            override fun note(text: String) = ui { if (this@WebcamRound.take === take) noteState = text }

            override fun zoomable(max: Float, now: Float) = ui {
                if (this@WebcamRound.take === take) {
                    maxZoomState = max
                    zoomState = now
                }
            }

            // This always finalizes the take with a null result. onFailed runs only if the take is
            // still current, while deliver hands null to a stop that is already waiting.
            override fun failed(why: String) = ui {
                take.finalized = true
                take.result = null
                if (this@WebcamRound.take === take) opening = false
                if (finishing === take) finishing = null
                if (this@WebcamRound.take === take) {
                    this@WebcamRound.take = null
                    frames = null
                    take.onFailed(why)
                }
                take.deliver()
            }

            override fun finished(file: File?, limit: Boolean) = ui {
                take.finalized = true
                if (this@WebcamRound.take === take) opening = false
                // A cancelled take yields null, and its file is removed.
                take.result = file.takeUnless { take.cancelled }
                // Отменённая запись файла не оставляет
                if (take.cancelled && file != null) file.delete()
                if (finishing === take) finishing = null
                // If a stop is waiting, it receives the result. Otherwise onLimit fires only when
                // the limit was reached, a file survived and the take is still current.
                when {
                    take.done != null -> take.deliver()
                    limit && take.result != null && this@WebcamRound.take === take -> take.onLimit()
                    else -> Unit
                }
            }
        })
        // Until this point recording is null, so turn, zoomTo and stop skip it through the safe
        // calls.
        take.recording = opened
        if (this.take === take) frames = opened.frames
    }

    override fun stop(onDone: (File?) -> Unit) {
        // With no take, onDone gets null immediately.
        val take = take ?: onDone(null).run { return }
        this.take = null
        frames = null
        take.done = onDone
        if (take.finalized) take.deliver() // запись уже окончена: результат отдаётся сразу
        else {
            // finishing blocks start until finished or failed clears it.
            finishing = take
            take.recording?.stop()
        }
    }

    override fun cancel() {
        // This invalidates any pending withAccess reply even when no take exists.
        asking++
        val take = take ?: return
        this.take = null
        frames = null
        take.cancelled = true
        // With done cleared, a cancelled take never calls back. An already finalized take's file
        // is deleted here; otherwise finished deletes it later.
        take.done = null
        if (take.finalized) take.result?.delete()
        else take.recording?.cancel()
    }

    @Composable
    override fun Preview(modifier: Modifier, mask: Shape) {
        // frames is read once, so Preview recomposes when the take changes. With no take, only the
        // black masked box is drawn.
        val frames = frames
        Box(
            modifier.clip(mask).background(Color.Black),
            contentAlignment = Alignment.Center,
        ) {
            if (frames != null) {
                FrameCanvas(frames, Modifier.fillMaxSize(), true, true)
            }
        }
    }

    override val front get() = super.front

    /** Одна запись и её итог. */
    private inner class Take(val file: File, val onFailed: (String) -> Unit, val onLimit: () -> Unit) {
        var recording: WebcamRecording? = null
        var cancelled = false

        /** Запись окончена, [result] уже известен. */
        var finalized = false
        var result: File? = null
        var done: ((File?) -> Unit)? = null

        /** Отдаёт [result] ожидающему [done] один раз. */
        fun deliver() {
            // done is cleared before it is called, so repeated deliver calls from stop, failed or
            // finished invoke it at most once.
            val take = done ?: return
            done = null
            take(result)
        }
    }
}
