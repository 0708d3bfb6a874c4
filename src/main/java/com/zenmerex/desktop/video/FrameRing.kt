package com.zenmerex.desktop.video

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo

/** Decoded-frame handoff: a ring of 3 BGRA bitmaps, reallocated in [put] only when the frame size changes. */
class FrameRing {
    /**
     * Stays null until the first successful put, and again after clear.
     */
    private val _frame = MutableStateFlow<VideoFrame?>(null)
    val frame: StateFlow<VideoFrame?> = _frame
    val lock = Any() // held while a bitmap's pixels are being written
    private var ring: Array<Bitmap>? = null
    private var seq = 0L

    /** Writes [sample] into the next ring slot and emits the frame. Returns false when the sample could not be copied. */
    fun put(sample: Reader.Sample, g: Geometry, area: Area, rotation: Int): Boolean {
        var r = ring
        // Only width and height decide reallocation; the three slots always share one size.
        if (r == null || r[0].width != g.width || r[0].height != g.height) {
            r = Array(3) { Bitmap().apply { allocPixels(ImageInfo(g.width, g.height, ColorType.BGRA_8888, ColorAlphaType.OPAQUE)) } }
            ring = r
        }
        // The slot written here is never the one in the currently emitted frame, which used seq -
        // 1. A failed copy leaves seq unchanged, so the next put retries the same slot.
        val bmp = r[(seq % 3).toInt()]
        synchronized(lock) {
            if (!sample.copyInto(bmp, g)) return false
            bmp.notifyPixelsChanged()
        }
        _frame.value = VideoFrame(bmp, area, rotation, ++seq)
        return true
    }

    fun clear() {
        _frame.value = null
        // Dropping the ring makes the next put allocate fresh bitmaps.
        ring = null
    }
}
