package com.zenmerex.desktop.video

import com.zenmerex.app.ui.video.WebcamEvents
import com.zenmerex.app.ui.video.WebcamRecording
import com.zenmerex.app.ui.video.WebcamSource
import com.sun.jna.platform.win32.Ole32
import java.io.File
import java.util.concurrent.Semaphore
import com.sun.jna.Pointer
import kotlin.math.abs
import kotlin.math.max

/** Webcam source backed by Media Foundation capture. */
object MfWebcam : WebcamSource {
    /** The number of cameras available for recording. */
    override fun cameras(): Int {
        // Without Media Foundation, this reports zero cameras and skips COM entirely.
        if (!Mf.ready) return 0
        // True only when this call initialized COM, so CoUninitialize runs only to balance it.
        val com = Mf.comInit()
        return try { cameraOrder(MfCapture.cameraNames()).size } finally { if (com) Ole32.INSTANCE.CoUninitialize() }
    }

    /** One camera user at a time. */
    private val camera = Semaphore(1)

    /**
     * Every recording shares the one camera semaphore, limiting use to a single recording at a
     * time.
     */
    override fun record(file: File, maxMs: Long, events: WebcamEvents): WebcamRecording = MfRoundRecording(file, maxMs, events, camera) { mic, which, sound -> MfCapture.openDevices(mic, which, sound) }

    /** Whether the Windows privacy settings deny webcam access. */
    override fun denied(): Boolean = WindowsPrivacy.denied("webcam")
}

internal const val ROUND_SIDE = 480

/**
 * Picks the mode with the smallest short side of at least ROUND_SIDE, else the largest short side;
 * null when no mode has a positive size.
 */
internal fun pickCameraMode(modes: List<CameraMode>): CameraMode? {
    val candidates = modes.filter { it.width > 0 && it.height > 0 }
    if (candidates.isEmpty()) return null

    // Falls back to every mode when none reaches 24 fps.
    val smooth = candidates.filter { it.fps >= 24 }.ifEmpty { candidates }
    val viable = smooth.filter { it.shortSide() >= ROUND_SIDE }
    // E.g. 640x480 and 1280x720 at 30 fps give side 480.
    val side = if (viable.isNotEmpty()) viable.minOf { it.shortSide() } else smooth.maxOf { it.shortSide() }

    val atSide = (if (viable.isNotEmpty()) viable else smooth).filter { it.shortSide() == side }
    // Ties go to the cheaper format, then fewer pixels, then the rate nearest 30 fps.
    return atSide.minWith(
        compareBy<CameraMode>({ it.cost() }, { it.width.toLong() * it.height }, { kotlin.math.abs(it.fps - 30) }),
    )
}

// Device indices to try: IR sensors are left out, front cameras come first.
internal fun cameraOrder(names: List<String>): List<Int> {
    // "IR" must stand as a whole word and is matched case-sensitively.
    val ir = Regex("(^|\\W)IR(\\W|$)")
    val usable = names.indices.filter { !ir.containsMatchIn(names[it]) }
    val front = usable.filter { names[it].contains("front", true) || names[it].contains("фронт", true) }
    // Both groups keep device index order.
    return front + usable.filter { it !in front }
}

internal const val FOURCC_NV12 = 0x3231564E

internal const val FOURCC_YUY2 = 0x32595559

internal const val FOURCC_MJPG = 0x47504A4D

/**
 * 400,000 units of 100 ns, i.e. 40 ms.
 */
internal const val SOUND_SLACK = 400_000L

private fun CameraMode.shortSide() = minOf(width, height)

// Preference rank of the pixel format: lower wins.
private fun CameraMode.cost(): Int = when (fourcc) {
    FOURCC_NV12 -> 0
    FOURCC_YUY2 -> 1
    // MJPG ranks below unknown formats.
    FOURCC_MJPG -> 3
    else -> 2
}

// Centred square of the frame; the side is rounded down to an even number.
internal fun squareOf(width: Int, height: Int): Square {
    // Clearing the low bit rounds down to even: 641x481 gives side 480 at (80, 0).
    val side = minOf(width, height) and 1.inv()
    return Square((width - side) / 2, (height - side) / 2, side)
}

// Copies the square out of a 32-bit sample into a dense buffer at dst.
// False when the sample is too small for the square or its rows can't be read.
internal fun copySquare(sample: Reader.Sample, g: Geometry, q: Square, dst: Pointer): Boolean =
    sample.rows(g) { scan, pitch, rows ->
        if (kotlin.math.abs(pitch) < (q.x + q.side) * 4 || rows < q.y + q.side) return@rows false
        val row = q.side * 4L
        for (y in 0 until q.side) // dst is dense, scan may carry padding.
            // Offsets are Long so y * pitch can't overflow Int; a negative pitch steps upward from
            // scan.
            Mf.copy(
                dst.share(y.toLong() * row),
                scan.share((q.y + y).toLong() * pitch + q.x * 4L),
                row,
            )
        true
    } ?: false

// Shift towards the wall clock once a live stream drifts more than 0.5 s from it.
internal fun soundShift(at: Long, wall: Long, live: Boolean): Long =
    if (live && abs(at - wall) > 5_000_000L) wall - at else 0L

// Distance of [due] ahead of [soundAt] beyond the slack; null when the chunk ends before the start
// (no sound yet, [soundAt] < 0) or lies too far behind [soundAt].
internal fun soundGap(due: Long, durationHns: Long, soundAt: Long): Long? = when {
    // Before any sound, a chunk that starts below zero is clipped to zero.
    soundAt < 0L -> if (due + durationHns <= 0L) null else max(due, 0L)
    // Within SOUND_SLACK either way the chunk counts as on time.
    due - soundAt > SOUND_SLACK -> due - soundAt
    soundAt - due > SOUND_SLACK -> null
    else -> 0L
}

// Whether the square lies inside the frame and the sample's rows cover it.
internal fun whole(sample: Reader.Sample, g: Geometry, q: Square): Boolean {
    if (q.x < 0 || q.y < 0 || q.x + q.side > g.width) return false
    return sample.rows(g) { _, pitch, rows -> kotlin.math.abs(pitch) >= (q.x + q.side) * 4 && rows >= q.y + q.side } ?: false
}

/**
 * Ratio max/min, clamped to 1..5; with min at or below zero the ratio has no meaning, so 4 is
 * used.
 */
internal fun zoomFactorMax(min: Int, max: Int): Float =
    if (max <= min) 1f else (if (min > 0) max.toFloat() / min else 4f).coerceIn(1f, 5f)

// Maps a zoom factor onto the control's range [min, max], snapped to the step.
internal fun zoomValue(factor: Float, min: Int, max: Int, step: Int = 1): Int {
    val top = zoomFactorMax(min, max)
    val f = factor.coerceIn(1f, top)
    // A positive min scales the value directly; otherwise the factor is spread over the range: min
    // 0, max 10, factor 2.5 gives 5.
    val raw = if (min > 0) (min * f).toDouble() else min + ((f - 1f) / (top - 1f).coerceAtLeast(0.001f)).toDouble() * (max - min)
    val s = step.coerceAtLeast(1)
    // Rounds to the nearest step counted from min: min 100, max 400, step 10, raw 234 gives 230.
    return (min + Math.rint((raw - min) / s).toInt() * s).coerceIn(min, max)
}
