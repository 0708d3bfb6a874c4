/*
 * Picks a playback engine and draws decoded frames. A file gets MfVideo when Mf is ready, or else
 * a placeholder that carries Mf's reason or a fixed message. Probing goes through Mf, and any
 * error turns into null. VideoSurface hands an MfVideo's FrameRing to FrameCanvas. FrameCanvas
 * collects the ring's latest frame as state and fits its crop rectangle to the canvas, rotated and
 * optionally mirrored about the center.
 */
package com.zenmerex.app.ui.video

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asComposeImageBitmap
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.zenmerex.desktop.video.FrameRing
import com.zenmerex.desktop.video.Mf
import com.zenmerex.desktop.video.MfVideo
import java.io.File
import kotlin.math.roundToInt

/**
 * Движок для этого файла: MfVideo, если Mf готов, иначе заглушка с причиной.
 */
fun openVideoEngine(file: File): VideoEngine =
    if (Mf.ready) MfVideo(file)
    else UnplayableVideo(Mf.why ?: "Видео здесь не показывается")

/**
 * Сведения о видео через Mf; при любой ошибке — null.
 */
fun probeVideo(file: File, coverSide: Int = 480): VideoProbe? =
    runCatching { Mf.probe(file, coverSide) }.getOrNull()

@Composable
fun VideoSurface(
    engine: VideoEngine, modifier: Modifier, crop: Boolean, mask: Shape?,
) {
    // Any engine other than MfVideo draws only an empty Box, clipped to mask when one is given.
    val mf = engine as? MfVideo ?: run { Box(if (mask != null) modifier.clip(mask) else modifier); return }
    FrameCanvas(mf.frames, modifier = if (mask != null) modifier.clip(mask) else modifier, crop = crop)
}

@Composable
fun FrameCanvas(frames: FrameRing, modifier: Modifier, crop: Boolean, mirror: Boolean = false) {
    val frame by frames.frame.collectAsState(null)
    Canvas(modifier) {
        // Before the first frame arrives, the state is null and nothing is drawn.
        val f = frame ?: return@Canvas
        val bitmap = f.bitmap.asComposeImageBitmap()
        // Only quarter turns such as 90 or 270 swap width and height, while 0 and 180 keep them.
        val rotated = f.rotation % 180 != 0
        // Стороны кадра уже после поворота.
        val w = if (rotated) f.crop.h else f.crop.w
        val h = if (rotated) f.crop.w else f.crop.h
        // crop — заполнить холст целиком, иначе вписать кадр.
        val k = if (crop) maxOf(size.width / w, size.height / h) else minOf(size.width / w, size.height / h)
        // Canvas 800x600, crop 640x480, rotation 90 gives w=480 and h=640. Fitting gives
        // k=min(1.667, 0.9375)=0.9375, so dw=600 and dh=450. Once rotated, that is 450 wide by 600
        // tall.
        val dw = (if (rotated) h else w) * k
        val dh = (if (rotated) w else h) * k
        // Drawing holds frames.lock, so code synchronized on that lock cannot run meanwhile.
        synchronized(frames.lock) {
            scale(if (mirror) -1f else 1f, 1f, pivot = center) {
                rotate(f.rotation.toFloat(), pivot = center) {
                    // When crop makes dw or dh exceed the canvas, the offset goes negative and the
                    // overflow is split evenly.
                    drawImage(
                        bitmap,
                        srcOffset = IntOffset(f.crop.x, f.crop.y),
                        srcSize = IntSize(f.crop.w, f.crop.h),
                        dstOffset = IntOffset(
                            ((size.width - dw) / 2).roundToInt(),
                            ((size.height - dh) / 2).roundToInt(),
                        ),
                        dstSize = IntSize(dw.roundToInt(), dh.roundToInt()),
                        filterQuality = FilterQuality.Low,
                    )
                }
            }
        }
    }
}
