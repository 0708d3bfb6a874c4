package com.zenmerex.desktop.video

import com.sun.jna.Pointer

/** Rows of a [pitch]-strided image starting at [scanOffset] that fit within a buffer of [length] bytes, capped at [height]. 0 when not even one row fits or the arguments are invalid. */
internal fun rowsWithin(scanOffset: Long, pitch: Int, rowBytes: Int, length: Long, height: Int): Int {
    // At least one full row must fit after scanOffset, or the result is 0.
    if (pitch == 0 || rowBytes <= 0 || scanOffset < 0 || scanOffset + rowBytes > length) return 0
    // Example: offset 0, pitch 16, rowBytes 12, length 40 gives (40-12)/16 = 1 more row, so 2
    // rows. For a negative pitch, rows run back toward offset 0, so offset 32 with pitch -16 gives
    // 3 rows.
    val more = if (pitch > 0) (length - rowBytes - scanOffset) / pitch else scanOffset / -pitch
    return (more + 1).coerceIn(0, height.toLong()).toInt()
}

/** Copies [width]×[rows] 32-bit pixels from [src] to [dst] with the alpha byte forced opaque: contiguous layouts in chunks of up to [RUN] pixels, strided ones row by row. */
internal fun copyOpaque(dst: Pointer, dstPitch: Long, src: Pointer, srcPitch: Int, width: Int, rows: Int) {
    if (width <= 0 || rows <= 0) return
    val rowBytes = width * 4L
    // When both pitches equal rowBytes, the whole image is one run with no row gaps.
    val contiguous = srcPitch.toLong() == rowBytes && dstPitch == rowBytes
    // Caps the scratch array at RUN ints (256 KiB) however large the frame is.
    val run = IntArray(if (contiguous) minOf(width.toLong() * rows, RUN).toInt() else width)
    if (contiguous) {
        val total = width.toLong() * rows
        var done = 0L
        while (done < total) {
            val n = minOf(run.size.toLong(), total - done).toInt()
            src.read(done * 4, run, 0, n)
            makeOpaque(run, n)
            dst.write(done * 4, run, 0, n)
            done += n
        }
    } else {
        for (y in 0 until rows) {
            // Widening to Long keeps y * pitch from overflowing Int on tall frames.
            src.read(y * srcPitch.toLong(), run, 0, width)
            makeOpaque(run, width)
            dst.write(y * dstPitch, run, 0, width)
        }
    }
}

private fun makeOpaque(run: IntArray, n: Int) { for (i in 0 until n) run[i] = run[i] or ALPHA }

private const val RUN = 64 * 1024L
/**
 * Sets the top byte of each native-order int, which is alpha for BGRA read little-endian.
 */
private const val ALPHA = 0xFF shl 24
