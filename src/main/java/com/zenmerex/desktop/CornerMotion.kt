package com.zenmerex.desktop

import java.awt.Rectangle

/**
 * Per-notice enter / reflow / dismiss animation state for the corner board.
 *
 * Cells animate TOWARD a target instead of snapping: entering cards slide in
 * from off the corner edge, cells that are re-targeted glide to their new
 * slot, and dismissed cards slide toward the corner edge while fading out.
 * The renderer draws [frame]s and closes the panels [gone] reports.
 *
 * Pure geometry over a caller-supplied clock.
 */
class CornerMotion(
    private val animate: () -> Boolean,
    val enterMs: Long = 200,
    val exitMs: Long = 180,
    val moveMs: Long = 180,
) {
    /** Interpolated geometry/alpha for one cell at a given instant. */
    data class Frame(val bounds: Rectangle, val alpha: Float)

    /**
     * Zero duration means the track is already at its end state.
     */
    private class Track(
        val from: Rectangle,
        val to: Rectangle,
        val alphaFrom: Float,
        val alphaTo: Float,
        val start: Long,
        val duration: Long,
        val leaving: Boolean,
    )

    /**
     * Holds at most one track per key; a new enter, move or leave replaces the previous one.
     */
    private val tracks = HashMap<String, Track>()

    /**
     * Start a new cell: off the corner edge at its packed [target] position,
     * fading in — or instantly at the target when [animate] is off.
     */
    fun enter(key: String, target: Rectangle, corner: Corner, area: Rectangle, now: Long) {
        /**
         * Only x moves off-screen; y stays at the target, so the card slides in horizontally.
         */
        val from =
            Rectangle(target).apply {
                // Off the same edge the cell occupies: offscreen left for left
                // corners, offscreen right for right corners.
                if (corner.left) x = area.x - width else x = area.x + area.width
            }
        tracks[key] = Track(
            from, Rectangle(target), 0f, 1f, now,
            if (animate()) enterMs else 0L,
            leaving = false,
        )
    }

    /**
     * Re-target a live cell from wherever it currently renders. No-op when the
     * target is unchanged and the cell is not leaving. Unknown keys register in
     * place at full alpha, without animation.
     */
    fun move(key: String, target: Rectangle, now: Long) {
        val track = tracks[key]
        if (track == null) {
            tracks[key] = Track(Rectangle(target), Rectangle(target), 1f, 1f, now, 0L, false)
            return
        }
        // Rectangle compares by value, so an equal target at a new instance is still a no-op.
        if (track.to == target && !track.leaving) return // already gliding/resting there
        // frame is non-null here because the key was just found in tracks.
        val current = frame(key, now)!!
        // Starting from the interpolated bounds and alpha lets a leaving card reverse mid-fade
        // without jumping, and clears its leaving flag.
        tracks[key] = Track(
            current.bounds, Rectangle(target),
            current.alpha, 1f, now,
            if (animate()) moveMs else 0L,
            leaving = false,
        )
    }

    /**
     * Fade-out slide for a dismissed card: [SHIFT] px toward its corner edge,
     * alpha to zero. Idempotent on keys already leaving. Unknown keys are a
     * no-op. Instant when [animate] is off.
     */
    fun leave(key: String, corner: Corner, now: Long) {
        val existing = tracks[key]
        // Returning here keeps the original start time, so repeated dismissals do not restart the
        // slide.
        if (existing?.leaving == true) return
        val current = frame(key, now) ?: return
        val to =
            Rectangle(current.bounds).apply {
                // The shift is relative to the current position, not to the screen edge.
                x += if (corner.left) -SHIFT else SHIFT
            }
        tracks[key] = Track(
            current.bounds, to, current.alpha, 0f, now,
            if (animate()) exitMs else 0L,
            leaving = true,
        )
    }

    /** Current geometry/alpha for [key], or null when the key is not tracked. */
    fun frame(key: String, now: Long): Frame? {
        val track = tracks[key] ?: return null
        // Zero-duration tracks report their end state directly, which avoids dividing by zero.
        val progress =
            if (track.duration <= 0L) 1f
            else ((now - track.start).toFloat() / track.duration).coerceIn(0f, 1f)
        // Ease-out cubic: quick start, soft settle.
        val e = 1f - (1f - progress) * (1f - progress) * (1f - progress)
        // At progress 0.5, e = 1 - 0.125 = 0.875, so the cell is already 7/8 of the way to its
        // target.
        fun lerp(a: Int, b: Int): Int = Math.round(a + (b - a) * e)
        return Frame(
            Rectangle(
                lerp(track.from.x, track.to.x),
                lerp(track.from.y, track.to.y),
                lerp(track.from.width, track.to.width),
                lerp(track.from.height, track.to.height),
            ),
            track.alphaFrom + (track.alphaTo - track.alphaFrom) * e,
        )
    }

    fun leaving(key: String): Boolean = tracks[key]?.leaving ?: false

    /** Finished leave animations, dropped; the renderer closes these panels. */
    fun gone(now: Long): List<String> {
        // Instant leaves have duration 0, so they are reported on the first call where now is at
        // least their start.
        val done = tracks.filterValues { it.leaving && now >= it.start + it.duration }.keys.toList()
        done.forEach { tracks.remove(it) }
        return done
    }

    /** Whether any cell is still animating at [now]. */
    fun moving(now: Long): Boolean = tracks.values.any { now < it.start + it.duration }

    /**
     * Removes the track without it ever being reported by gone.
     */
    fun forget(key: String) {
        tracks.remove(key)
    }

    fun clear() = tracks.clear()

    companion object {
        const val SHIFT = 24
    }
}
