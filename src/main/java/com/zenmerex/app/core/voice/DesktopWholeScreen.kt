/*
 * Takes screenshots for the assistant, either of every monitor with the cursor's monitor first or
 * of one chosen window, and can zoom into a fractional region of the screen or window. Each result
 * is returned as JPEG bytes with a caption. `take` runs one shot at a time under a mutex, and only
 * while `shown` is set by `ask` and not yet cleared by `stop`. It hides this app's always-on-top
 * windows on the Main dispatcher, waits briefly, captures on IO and restores the windows in
 * `finally`. The window choice is shared with `windows` through `chosen`, and `screens`, `mouse`
 * and `capture` can be replaced from outside.
 */
package com.zenmerex.app.core.voice

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.ui.chat.ScreenWindow
import com.zenmerex.app.ui.chat.ScreenWindows
import com.zenmerex.app.ui.chat.WholeScreen
import com.zenmerex.app.ui.chat.WholeShot

import dev.onvoid.webrtc.media.FourCC
import dev.onvoid.webrtc.media.video.VideoBufferConverter
import dev.onvoid.webrtc.media.video.VideoFrameBuffer
import dev.onvoid.webrtc.media.video.desktop.DesktopCapturer
import dev.onvoid.webrtc.media.video.desktop.WindowCapturer

import java.awt.GraphicsEnvironment
import java.awt.MouseInfo
import java.awt.Point
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.Robot
import java.awt.Window
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream

import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import kotlin.math.roundToInt

/**
 * «Весь экран» на настольном Talk-е: снимки мониторов (или выбранного окна из
 * «свои окна») для ассистента, с подписью, где курсор, и увеличением части по запросу.
 */
object DesktopWholeScreen : WholeScreen {
    /**
     * Tag for the warnings logged when listing windows or capturing fails.
     */
    private const val TAG = "Talk"

    /**
     * `take` returns null without capturing while this is false.
     */
    private val _shown = MutableStateFlow(false)
    override val shown: StateFlow<Boolean> = _shown
    /**
     * True only while a `take` call is inside its try block; it is reset in `finally`, even on
     * failure or cancellation.
     */
    private val _taking = MutableStateFlow(false)
    override val taking: StateFlow<Boolean> = _taking

    /** Выбранное приложение со списка «свои окна», `null` — целиком экран. */
    private val chosen = MutableStateFlow<ScreenWindow?>(null)

    override fun ask() { _shown.value = true }
    /**
     * Clearing `chosen` means the next `ask` starts with the whole screen again.
     */
    override fun stop() { _shown.value = false; chosen.value = null }

    /**
     * Reads and writes the same `chosen` flow that `take` reads, so a choice made here applies to
     * the next shot.
     */
    override val windows: ScreenWindows = object : ScreenWindows {
        override val chosen: StateFlow<ScreenWindow?> = DesktopWholeScreen.chosen
        override fun choose(window: ScreenWindow?) { DesktopWholeScreen.chosen.value = window }
        // Uses a fresh capturer for each call and disposes it in `finally`. Blank titles are
        // dropped and duplicate ids keep their first entry; any failure is logged and yields an
        // empty list.
        override suspend fun list(): List<ScreenWindow> = withContext(Dispatchers.IO) {
            runCatching {
                val capturer = WindowCapturer()
                try {
                    capturer.desktopSources
                        .filter { it.title.isNotBlank() }
                        .map { ScreenWindow(it.id, it.title.trim()) }
                        .distinctBy { it.id }
                } finally {
                    capturer.dispose()
                }
            }.getOrElse {
                AppLog.w(TAG, "the computer's windows", it)
                emptyList()
            }
        }
    }

    // Один снимок за раз.
    private val shooting = Mutex()

    override suspend fun take(maxSide: Int): WholeShot? = take(maxSide, null)

    /**
     * `chosen` is read once under the lock, so changing the choice during a shot does not affect
     * that shot.
     */
    override suspend fun take(maxSide: Int, look: ScreenAsks.Look?): WholeShot? = shooting.withLock {
        if (!_shown.value) return@withLock null
        val window = chosen.value
        _taking.value = true
        // Starts empty, so if hiding throws, `showFaces` in `finally` has nothing to restore.
        var hidden: List<Pair<Window, Float?>> = emptyList()
        try {
            // Свои окна поверх всех прячем на время снимка, чтобы их не было на кадре.
            withContext(NonCancellable + Dispatchers.Main) { hidden = hideFaces() }
            // Gives the window system time to repaint without the hidden windows; if cancelled
            // here, `finally` still restores them.
            delay(FACES_GONE_MS)
            withContext(Dispatchers.IO) {
                // Capture errors are logged and become null, and `windowShot` also returns null
                // when the window cannot be captured.
                runCatching { if (window != null) windowShot(window, maxSide, look) else screenShot(maxSide, look) }
                    .getOrElse { AppLog.w(TAG, "the computer's screen for the assistant", it); null }
            }
        } finally {
            // Спрятанные окна возвращаем и при ошибке, и при отмене.
            withContext(NonCancellable + Dispatchers.Main) { showFaces(hidden) }
            // Cleared only after the hidden windows are back.
            _taking.value = false
        }
    }

    // --- мониторы: каждый (или один, о котором спросили) + «где мышь» ---

    /** Монитор: нумерация с 1. */
    class Screen(val n: Int, val bounds: Rectangle)

    /** Мониторы, курсор и снимок прямоугольника экрана — заменимы снаружи. */
    var screens: () -> List<Screen> = {
        GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices
            .mapIndexed { i, d -> Screen(i + 1, d.defaultConfiguration.bounds) }
    }
    /**
     * Null when pointer info is unavailable; `ordered` then keeps the original order, and the
     * captions say nothing about the cursor.
     */
    var mouse: () -> Point? = { MouseInfo.getPointerInfo()?.location }
    /**
     * Defaults to `native`, which captures at the largest available resolution.
     */
    var capture: (Rectangle) -> BufferedImage = { native(it) }

    /** Все мониторы кадрами (тот, где мышь, — первым), либо один заданный, либо увеличенная часть. */
    private fun screenShot(maxSide: Int, look: ScreenAsks.Look?): WholeShot {
        // Monitors and cursor are read once per shot, so the ordering and the caption agree.
        val all = screens()
        val at = mouse()
        val ordered = ordered(all, at)
        // Null when `look` names no monitor or a number that matches none; the code then falls
        // back to the cursor order.
        val asked = look?.screen?.let { n -> all.firstOrNull { it.n == n } }
        look?.region?.let { region ->
            // Нет заданного монитора — увеличиваем на том, где мышь.
            val screen = asked ?: ordered.first()
            // The region is cut from the full-resolution capture, and the same image goes to
            // `zoomNote`, so the caption's pixel size matches the crop.
            val full = capture(screen.bounds)
            val part = crop(full, region)
            return WholeShot(jpeg(zoom(part, maxSide)), zoomNote(screen, all.size, region, full), WHOLE)
        }
        // With no region, the shot covers the asked monitor or all monitors; the first image is
        // the main one and the rest go as extras.
        val shots = if (asked != null) listOf(asked) else ordered
        val images = shots.map { jpeg(fit(capture(it.bounds), maxSide)) }
        return WholeShot(images.first(), screensNote(shots, all.size, at), WHOLE, images.drop(1))
    }

    /** Монитор с курсором — первым, остальные в прежнем порядке. */
    fun ordered(all: List<Screen>, mouse: Point?): List<Screen> =
        if (mouse != null) (all.firstOrNull { mouse in it.bounds }?.let { cursor ->
            listOf(cursor) + all.filter { it != cursor }
        } ?: all) else all

    /** Подпись к снимкам: номер монитора и где на нём мышь, в процентах; пусто — `null`. */
    fun screensNote(shots: List<Screen>, count: Int, mouse: Point?): String? =
        shots.map { s ->
            val cursor = mouse?.takeIf { it in s.bounds }
            // Cursor offset as a fraction of this monitor's own size: for a monitor at x=1920 that
            // is 1920 wide, a mouse at x=2880 gives "50 %".
            val where = cursor?.let {
                " — где мышь: ${percent((it.x - s.bounds.x).toDouble() / s.bounds.width)} ширины, " +
                    "${percent((it.y - s.bounds.y).toDouble() / s.bounds.height)} высоты"
            } ?: ""
            // With one monitor the "экран N из M" label and the leading dash are dropped; if the
            // mouse is not on it, the empty string is filtered out and the caption is null.
            if (count > 1) "экран ${s.n} из $count$where" else where.removePrefix(" — ")
        }.filter { it.isNotEmpty() }.joinToString("; ").ifEmpty { null }

    /** Подпись к увеличенной части монитора. */
    private fun zoomNote(screen: Screen, count: Int, r: ScreenAsks.Region, image: BufferedImage): String {
        val of = if (count > 1) "экрана ${screen.n} из $count" else "экрана"
        // Uses the same box as `crop`, so the reported size is the real cropped size.
        val (w, h) = cropBox(image.width, image.height, r).let { it[2] to it[3] }
        return "ближе: часть $of — ${percent(r.x)}–${percent(r.x + r.w)} ширины, " +
            "${percent(r.y)}–${percent(r.y + r.h)} высоты, ${w}×${h} его точек"
    }

    /** Доля 0…1 как «NN %». */
    private fun percent(v: Double) = "${(v * 100).roundToInt()} %"

    /** Доли [r] в пикселях `[x, y, w, h]`, не меньше 16 точек по стороне и в пределах картинки. */
    fun cropBox(w: Int, h: Int, r: ScreenAsks.Region): IntArray {
        // Side is at least 16 pixels (or the whole side if the image is smaller) and at most the
        // image; e.g. w=1920, r.w=0.005 gives 10, raised to 16.
        val cw = (r.w * w).roundToInt().coerceIn(minOf(16, w), w)
        val ch = (r.h * h).roundToInt().coerceIn(minOf(16, h), h)
        // Origin is pulled back so the box stays inside: r.x=0.95 with cw=384 on w=1920 gives
        // 1824, lowered to 1536.
        val x = (r.x * w).roundToInt().coerceIn(0, w - cw)
        val y = (r.y * h).roundToInt().coerceIn(0, h - ch)
        return intArrayOf(x, y, cw, ch)
    }

    /**
     * `getSubimage` shares pixel data with `image` rather than copying it.
     */
    fun crop(image: BufferedImage, r: ScreenAsks.Region): BufferedImage =
        cropBox(image.width, image.height, r).let { image.getSubimage(it[0], it[1], it[2], it[3]) }

    /** Размер увеличенной части: больше [maxSide] — ужать, иначе растянуть до [ZOOM_MIN_SIDE], но не более чем в [ZOOM_MAX] раз. */
    fun zoomSize(w: Int, h: Int, maxSide: Int): Pair<Int, Int> {
        // Larger side decides the scale: 2000×1000 with maxSide 1024 gives s=0.512 and 1024×512.
        val d = maxOf(w, h).toDouble()
        val s = when {
            // Otherwise it enlarges toward 1600, capped at 3×: 1200×800 gives s≈1.33 and
            // 1600×1067, while 400×300 gives s=3 and 1200×900.
            d > maxSide -> maxSide / d
            else -> minOf(ZOOM_MAX, maxOf(1.0, ZOOM_MIN_SIDE / d))
        }
        // Each side stays at least 1 pixel.
        return (w * s).roundToInt().coerceAtLeast(1) to (h * s).roundToInt().coerceAtLeast(1)
    }

    private fun zoom(image: BufferedImage, maxSide: Int): BufferedImage =
        zoomSize(image.width, image.height, maxSide).let { scaled(image, it.first, it.second) }

    /** Снимок прямоугольника экрана через [Robot] в самом большом из доступных разрешений. */
    private fun native(bounds: Rectangle): BufferedImage {
        // On scaled displays the variants include one at device pixels; the variant with the
        // largest area wins, and plain capture is used if there are none.
        val variants = Robot().createMultiResolutionScreenCapture(bounds).resolutionVariants
        val base = variants.maxByOrNull { it.getWidth(null).toLong() * it.getHeight(null) }
            ?: return Robot().createScreenCapture(bounds)
        if (base is BufferedImage) return base
        // A variant that is not a `BufferedImage` is redrawn into an RGB one.
        val out = BufferedImage(base.getWidth(null), base.getHeight(null), BufferedImage.TYPE_INT_RGB)
        out.createGraphics().apply {
            drawImage(base, 0, 0, null)
            dispose()
        }
        return out
    }

    // --- «свои окна» ---

    /** Снимок выбранного окна целиком или его увеличенной части; окна нет — `null`. */
    private fun windowShot(window: ScreenWindow, maxSide: Int, look: ScreenAsks.Look?): WholeShot? {
        // Null here makes `take` return null.
        val (image, what) = windowImage(window) ?: return null
        look?.region?.let { region ->
            val box = cropBox(image.width, image.height, region)
            val w = box[2]
            val h = box[3]
            return WholeShot(
                jpeg(zoom(crop(image, region), maxSide)),
                "ближе: часть окна — ${percent(region.x)}–${percent(region.x + region.w)} ширины, " +
                    "${percent(region.y)}–${percent(region.y + region.h)} высоты, ${w}×${h} его точек", what)
        }
        // A whole-window shot has no caption; `what` carries the window label.
        return WholeShot(jpeg(fit(image, maxSide)), null, what)
    }

    /** Кадр окна через [WindowCapturer] и его подпись; до 10 попыток по 60 мс. */
    private fun windowImage(window: ScreenWindow): Pair<BufferedImage, String>? {
        val capturer = WindowCapturer()
        try {
            // The window is looked up by id in the current source list, so a window closed since
            // listing gives null.
            val source = capturer.desktopSources.firstOrNull { it.id == window.id } ?: return null
            capturer.selectSource(source)
            var image: BufferedImage? = null
            var result: DesktopCapturer.Result? = null
            // Keeps the last result and, on success, the converted frame; a failed conversion
            // leaves `image` null, so the loop tries again.
            capturer.start { r, frame ->
                result = r
                if (r == DesktopCapturer.Result.SUCCESS && frame != null)
                    image = runCatching { this@DesktopWholeScreen.image(frame.buffer) }.getOrNull()
            }
            // Up to 10 `captureFrame` calls with blocking 60 ms sleeps between them; it stops
            // early on an image or a permanent error.
            for (i in 0 until 10) {
                capturer.captureFrame()
                if (image != null || result == DesktopCapturer.Result.ERROR_PERMANENT) break
                Thread.sleep(60)
            }
            val captured = image ?: return null
            // Title is trimmed and cut to 80 characters for the caption.
            return captured to "окно «${source.title.trim().take(80)}»"
        } finally {
            capturer.dispose()
        }
    }

    /** Кадр I420 → RGB [BufferedImage]. */
    fun image(buffer: VideoFrameBuffer): BufferedImage {
        val (w, h) = buffer.width to buffer.height
        // Four bytes per pixel, filled by the converter from the I420 frame.
        val argb = ByteArray(w * h * 4)
        VideoBufferConverter.convertFromI420(buffer, argb, FourCC.ARGB)
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val row = IntArray(w)
        for (y in 0 until h) {
            for (x in 0 until w) {
                // Байты пикселя лежат как B, G, R, A.
                val i = (y * w + x) * 4
                val r = argb[i + 2].toInt() and 0xFF
                val g = argb[i + 1].toInt() and 0xFF
                val b = argb[i].toInt() and 0xFF
                // Packs 0xRRGGBB; alpha is dropped.
                row[x] = (r shl 16) or (g shl 8) or b
            }
            // Writes one whole row per call instead of setting each pixel.
            image.setRGB(0, y, w, 1, row, 0, w)
        }
        return image
    }

    /** Прячет свои видимые окна поверх всех: прозрачностью, а если нельзя — скрытием.
     *  Возвращает окна с прежней прозрачностью (`null` — было скрыто). */
    private fun hideFaces(): List<Pair<Window, Float?>> = Window.getWindows()
        .filter { it.isShowing && it.isAlwaysOnTop }
        .mapNotNull { w ->
            try {
                // Setting opacity can throw where translucency is unsupported; the window is then
                // hidden instead, and dropped from the list if that fails too.
                val before = w.opacity
                w.opacity = 0f; w to before
            } catch (e: Exception) {
                if (runCatching { w.isVisible = false }.isSuccess) w to null else null
            }
        }

    /** Возвращает окна, спрятанные [hideFaces]. */
    private fun showFaces(hidden: List<Pair<Window, Float?>>) {
        // Each restore error is swallowed, so one failing window does not stop the others.
        hidden.forEach { (w, opacity) ->
            runCatching { if (opacity != null) { w.opacity = opacity } else { w.isVisible = true } }
        }
    }

    fun fit(image: BufferedImage, maxSide: Int): BufferedImage {
        // `s` is capped at 1, so `fit` never enlarges: 3840×2160 with maxSide 1024 gives 1024×576,
        // truncated by `toInt`.
        val s = minOf(1.0, maxSide.toDouble() / maxOf(image.width, image.height))
        if (s >= 1.0) return image
        return scaled(image, (image.width * s).toInt().coerceAtLeast(1), (image.height * s).toInt().coerceAtLeast(1))
    }

    // Уменьшаем вдвое по шагам, пока можно, и лишь последний шаг — до точного размера.
    private fun scaled(image: BufferedImage, w: Int, h: Int): BufferedImage {
        var src = image
        // Halves while both halves still reach the target: 3840→1920, stops before 960 < 1024,
        // then a final draw to 1024. When enlarging, no halving happens.
        while (src.width / 2 >= w && src.height / 2 >= h) src = draw(src, src.width / 2, src.height / 2)
        return draw(src, w, h)
    }

    private fun draw(image: BufferedImage, w: Int, h: Int): BufferedImage {
        // RGB output lets `jpeg` skip its conversion.
        val out = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        out.createGraphics().apply {
            setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
            setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
            drawImage(image, 0, 0, w, h, null)
            dispose()
        }
        return out
    }

    /** JPEG с качеством 0.9; картинку сперва приводим к [BufferedImage.TYPE_INT_RGB]. */
    private fun jpeg(image: BufferedImage): ByteArray {
        // JPEG has no alpha channel, so other image types are redrawn into RGB first.
        val rgb = if (image.type == BufferedImage.TYPE_INT_RGB) image
        else BufferedImage(image.width, image.height, BufferedImage.TYPE_INT_RGB).also {
            it.createGraphics().apply { drawImage(image, 0, 0, null); dispose() }
        }
        val out = ByteArrayOutputStream()
        // Takes the first JPEG writer that ImageIO offers; it is disposed in `finally`.
        val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
        try {
            ImageIO.createImageOutputStream(out).use { stream ->
                writer.output = stream
                val param = writer.defaultWriteParam
                param.compressionMode = ImageWriteParam.MODE_EXPLICIT
                param.compressionQuality = 0.9f
                writer.write(null, IIOImage(rgb, null, null), param)
            }
        } finally { writer.dispose() }
        return out.toByteArray()
    }

    /**
     * Pause after hiding windows, before the capture.
     */
    private const val FACES_GONE_MS = 150L

    /** Что на снимке, когда снят экран, а не окно. */
    const val WHOLE = "весь экран компьютера"
    /**
     * Target larger side for zoomed parts smaller than `maxSide`.
     */
    private const val ZOOM_MIN_SIDE = 1600.0
    /**
     * Upper limit on the zoom scale factor.
     */
    private const val ZOOM_MAX = 3.0
}
