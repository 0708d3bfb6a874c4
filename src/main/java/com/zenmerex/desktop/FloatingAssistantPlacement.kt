package com.zenmerex.desktop

import com.zenmerex.app.core.assistants.PresencePoint
import java.awt.Dimension
import java.awt.GraphicsEnvironment
import java.awt.Insets
import java.awt.Point
import java.awt.Rectangle
import java.awt.Toolkit
import java.awt.geom.Area
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round

object FloatingAssistantPlacement {

    fun workAreas(): List<Rectangle> = monitors(taskbar = false)

    fun screenAreas(): List<Rectangle> = monitors(taskbar = true)

    private fun monitors(taskbar: Boolean): List<Rectangle> =
        GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.map { device ->
            val config = device.defaultConfiguration
            val bounds = config.bounds
            // When taskbar is true the full device bounds are kept; otherwise the screen insets
            // are removed. Sizes never drop below 1 px, even if the insets exceed the bounds.
            val insets = if (taskbar) Insets(0, 0, 0, 0) else Toolkit.getDefaultToolkit().getScreenInsets(config)
            Rectangle(
                bounds.x + insets.left,
                bounds.y + insets.top,
                (bounds.width - insets.left - insets.right).coerceAtLeast(1),
                (bounds.height - insets.top - insets.bottom).coerceAtLeast(1),
            )
        }

    /**
     * Matches on exact equality with the device bounds, so an area with non-zero insets removed
     * gets null. Any failure, such as a headless environment, also gives null.
     */
    fun displayOf(area: Rectangle): String? = runCatching {
        GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices
            .firstOrNull { it.defaultConfiguration.bounds == area }?.iDstring
    }.getOrNull()

    /**
     * Captures where [avatar] sits relative to the monitor that contains its centre, together with
     * that monitor's display id.
     */
    fun point(
        avatar: Rectangle,
        areas: List<Rectangle>,
        display: (Rectangle) -> String? = ::displayOf,
    ): PresencePoint {
        val area = monitor(Point(avatar.centerX.toInt(), avatar.centerY.toInt()), areas)
        return PresencePoint.of(
            (avatar.x - area.x).toFloat(),
            (avatar.y - area.y).toFloat(),
            avatar.width.toFloat(),
            avatar.height.toFloat(),
            area.width.toFloat(),
            area.height.toFloat(),
            display(area),
        )
    }

    /**
     * Resolves a saved spot back to a monitor. Prefers the display it was captured on, then the
     * main monitor, then the first area.
     */
    fun at(
        point: PresencePoint,
        size: Dimension,
        areas: List<Rectangle>,
        display: (Rectangle) -> String? = ::displayOf,
        main: () -> Rectangle? = { mainBounds() },
    ): Point {
        // Fallback order is saved display id, then the main monitor's bounds, then the first area.
        // areas.first() throws when the list is empty.
        val area = point.display?.let { id -> areas.firstOrNull { display(it) == id } }
            ?: main()?.let { primary -> areas.firstOrNull { it == primary } }
            ?: areas.first()
        val (x, y) = point.topLeft(area.width, area.height, size.width, size.height)
        return Point(area.x + x.toInt(), area.y + y.toInt())
    }

    /** Places [box] in the corner of [area] nearest to [point], [margin] px from the edges. */
    fun inCorner(point: PresencePoint, box: Dimension, area: Rectangle, margin: Int = 10): Rectangle {
        // A corner coordinate below 0.5 picks the left or top edge, and 0.5 or more picks the
        // right or bottom edge.
        val corner = point.corner()
        return clamp(
            Rectangle(
                if (corner.x < 0.5f) area.x + margin else area.x + area.width - box.width - margin,
                if (corner.y < 0.5f) area.y + margin else area.y + area.height - box.height - margin,
                box.width,
                box.height,
            ),
            area,
        )
    }

    /** The work area inside [monitor], or [monitor] itself when none is found. */
    fun workArea(monitor: Rectangle): Rectangle =
        runCatching { workAreas().firstOrNull { monitor.contains(it) } }.getOrNull() ?: monitor

    private fun mainBounds(): Rectangle? = runCatching {
        GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration.bounds
    }.getOrNull()

    const val FACE = 88
    const val PORTRAIT = 136

    /** Height of the button row docked to the collapsed face. */
    const val BUTTONS = 44
    const val BUTTONS_ROW = 132
    const val COUNTER_ROW = 188

    /** [units] of design space at [scale], rounded to the nearest pixel. */
    fun scaled(units: Int, scale: Float): Int = round(units * scale).toInt()

    /**
     * The collapsed window: the shown face plus a button row, centred on it and at least as wide
     * as the row needs. The row goes above only when it doesn't fit below but fits above.
     */
    fun collapsed(avatar: Rectangle, counter: Boolean, areas: List<Rectangle>, scale: Float = 1f): Face {
        val shown = FloatingCounterPresentation.bounds(avatar, counter, areas, scale)
        // The union of all monitors, so a rectangle spanning two adjacent monitors still counts as
        // contained.
        val region = Area().apply { areas.forEach { add(Area(it)) } }
        val row = scaled(BUTTONS, scale)
        val width = max(
            shown.width,
            maxOf(scaled(BUTTONS_ROW, scale), if (counter) scaled(COUNTER_ROW, scale) else 0),
        )
        // Centres the wider row on the face. For example, shown width 88 and row width 132 give x
        // = shown.x - 22.
        val x = shown.x - (width - shown.width) / 2
        val below = Rectangle(x, shown.y + shown.height, width, row)
        val above = Rectangle(x, shown.y - row, width, row)
        // Below is the default. The row goes above only when below is blocked and above fits, so
        // it stays below when neither fits.
        val buttonsAbove = !region.contains(below) && region.contains(above)
        val window = shown.union(if (buttonsAbove) above else below)
        return Face(window, shown.location, buttonsAbove)
    }

    /**
     * Lays the face beside [card] at [faceY], kept within the card's height, and shifts the pair
     * together so it fits inside [area].
     */
    fun expanded(
        card: Rectangle,
        faceY: Int,
        faceOnLeft: Boolean,
        area: Rectangle,
        face: Int = FACE,
    ): PairBounds {
        // The gap shrinks toward 0 on a monitor barely wider than the face. For example, area
        // width 90 with face 88 gives gap 2.
        val gap = min(8, (area.width - face).coerceAtLeast(0))
        val w = min(face, area.width.coerceAtLeast(1))
        val t = Rectangle(
            card.x,
            card.y,
            card.width.coerceIn(1, (area.width - w - gap).coerceAtLeast(1)),
            card.height.coerceIn(1, area.height.coerceAtLeast(1)),
        )
        val h = Rectangle(
            if (faceOnLeft) t.x - gap - w else t.x + t.width + gap,
            faceY.coerceIn(t.y, t.y + (t.height - face).coerceAtLeast(0)),
            w,
            min(face, area.height),
        )
        val group = t.union(h)
        val fit = clamp(group, area)
        // Both windows move by the group's clamp delta, so their relative placement survives. The
        // final clamps only matter when the group is larger than the area.
        val dx = fit.x - group.x
        val dy = fit.y - group.y
        t.translate(dx, dy)
        h.translate(dx, dy)
        return PairBounds(clamp(h, area), clamp(t, area), faceOnLeft)
    }

    /**
     * The smallest shift, lining an edge of the face or card up with a monitor edge, that leaves
     * both windows inside the combined areas. The face and card move by the same delta. When no
     * shift works, the pair is laid out again on the monitor at [at].
     */
    fun recover(pair: PairBounds, areas: List<Rectangle>, at: Point): PairBounds {
        val region = Area().apply { areas.forEach { add(Area(it)) } }
        if (isCovered(region, pair)) return pair

        val windows = listOf(pair.face, pair.card)
        // Candidate offsets are zero plus every shift that aligns a window edge with a monitor
        // edge.
        val vertical = listOf(0) + areas.flatMap { area ->
            windows.flatMap { listOf(area.y - it.y, area.y + area.height - it.y - it.height) }
        }
        val horizontal = listOf(0) + areas.flatMap { area ->
            windows.flatMap { listOf(area.x - it.x, area.x + area.width - it.x - it.width) }
        }
        var best: PairBounds? = null
        var bestMove = Long.MAX_VALUE
        for (horizontally in horizontal.distinct()) {
            for (vertically in vertical.distinct()) {
                // Squared distance in Long, so large offsets cannot overflow Int.
                val move = horizontally.toLong() * horizontally + vertically.toLong() * vertically
                // Ties keep the first covered candidate found.
                if (move >= bestMove) continue
                val face = Rectangle(pair.face).apply { translate(horizontally, vertically) }
                val card = Rectangle(pair.card).apply { translate(horizontally, vertically) }
                val candidate = PairBounds(face, card, pair.faceOnLeft)
                if (isCovered(region, candidate)) {
                    best = candidate
                    bestMove = move
                }
            }
        }
        // Only reached when no candidate shift keeps both windows covered.
        return best ?: expanded(pair.card, pair.face.y, pair.faceOnLeft, monitor(at, areas))
    }

    /** Drag moves the options and the orb together, keeping the group inside the visible areas. */
    fun move(pair: PairBounds, delta: Point, areas: List<Rectangle>, at: Point): PairBounds {
        val moved = PairBounds(
            Rectangle(pair.face).apply { translate(delta.x, delta.y) },
            Rectangle(pair.card).apply { translate(delta.x, delta.y) },
            pair.faceOnLeft,
        )
        val recovered = recover(moved, areas, at)
        // If recovering had to change either size, treat that as a blocked drag.
        return if (recovered.card.size == pair.card.size && recovered.face.size == pair.face.size) {
            recovered
        } else {
            pair
        }
    }

    /**
     * Drags [edge] of the card by [delta], keeping a minimum size and room for the face within its
     * monitor. Edges use the Win32 hit-test codes (10 left … 17 bottom right).
     */
    fun resize(pair: PairBounds, edge: Int, delta: Point, areas: List<Rectangle>): PairBounds {
        val area = monitor(Point(pair.card.centerX.toInt(), pair.card.centerY.toInt()), areas)
        val anchored = expanded(pair.card, pair.face.y, pair.faceOnLeft, area)
        // Room kept for the face and its gap on the side it sits on.
        val leftLimit = area.x + (if (anchored.faceOnLeft) minOf(96, area.width - 1) else 0)
        val rightLimit = area.x + area.width - (if (!anchored.faceOnLeft) minOf(96, area.width - 1) else 0)
        // A monitor narrower than the design minimum can never reach it; cap instead of crossing.
        val width = minOf(320, rightLimit - leftLimit).coerceAtLeast(1)
        val height = minOf(360, area.height).coerceAtLeast(1)
        var left = anchored.card.x
        var right = anchored.card.x + anchored.card.width
        var top = anchored.card.y
        var bottom = anchored.card.y + anchored.card.height

        // Codes 10, 13 and 16 are the left, top-left and bottom-left edges. The upper bound is
        // raised to leftLimit so the coerceIn range is never inverted.
        if (edge in setOf(10, 13, 16)) {
            left = (left + delta.x).coerceIn(leftLimit, (right - width).coerceAtLeast(leftLimit))
        }
        if (edge in setOf(11, 14, 17)) {
            // Taking the min with rightLimit keeps the lower bound from passing the upper one.
            right = (right + delta.x).coerceIn(minOf(left + width, rightLimit), rightLimit)
        }
        if (edge in setOf(12, 13, 14)) {
            top = (top + delta.y).coerceIn(area.y, (bottom - height).coerceAtLeast(area.y))
        }
        if (edge in setOf(15, 16, 17)) {
            bottom = (bottom + delta.y).coerceIn(minOf(top + height, area.y + area.height), area.y + area.height)
        }
        return expanded(
            card = Rectangle(left, top, right - left, bottom - top),
            faceY = anchored.face.y,
            faceOnLeft = anchored.faceOnLeft,
            area = area,
        )
    }

    fun settle(pair: PairBounds, areas: List<Rectangle>): PairBounds {
        val anchor = Point(pair.card.centerX.toInt(), pair.card.centerY.toInt())
        val area = monitor(anchor, areas)
        // The face goes on the side of the card facing the monitor's centre.
        val faceOnLeft = pair.card.centerX < area.centerX
        val faceX = if (faceOnLeft) pair.card.x - pair.face.width - 8 else pair.card.x + pair.card.width + 8
        val proposed = PairBounds(
            Rectangle(pair.face).apply { x = faceX },
            pair.card,
            faceOnLeft,
        )
        val settled = recover(proposed, areas, anchor)
        // Keep the original when recovering would move the card vertically or more than 96 px sideways.
        return settled.takeIf { it.card.y == pair.card.y && abs(it.card.x - pair.card.x) <= 96 } ?: pair
    }

    fun clamp(rect: Rectangle, area: Rectangle): Rectangle {
        // Sizes shrink to fit the area but stay at least 1 px. Position is then pushed inside the
        // area.
        val w = rect.width.coerceIn(1, area.width.coerceAtLeast(1))
        val h = rect.height.coerceIn(1, area.height.coerceAtLeast(1))
        return Rectangle(
            rect.x.coerceIn(area.x, area.x + area.width - w),
            rect.y.coerceIn(area.y, area.y + area.height - h),
            w,
            h,
        )
    }

    /**
     * The first area containing the point wins. Otherwise the nearest area wins, measured as
     * squared distance to the point clamped onto it. minBy throws on an empty list.
     */
    /** The area holding [at], or null when it is on none of them. */
    fun screenAt(at: Point, areas: List<Rectangle>): Rectangle? = areas.firstOrNull { it.contains(at) }

    fun monitor(at: Point, areas: List<Rectangle>): Rectangle =
        areas.firstOrNull { it.contains(at) } ?: areas.minBy { area ->
            val dx = at.x.toLong() - at.x.coerceIn(area.x, area.x + area.width)
            val dy = at.y.toLong() - at.y.coerceIn(area.y, area.y + area.height)
            dx * dx + dy * dy
        }

    fun card(face: Rectangle, desired: Dimension, area: Rectangle, gap: Int = 8): Rectangle {
        val right = area.x + area.width - (face.x + face.width + gap)
        val left = face.x - gap - area.x
        // Opens right when the desired width fits there or the right has at least as much room as
        // the left.
        val openRight = right >= desired.width || right >= left
        val side = max(left, right)
        // Width is the smallest of the desired width, the area width and the larger side's room,
        // where that room is raised to at least 280 px (or the area width). For example, desired
        // 400 with 200 px of room on a 1920 px area gives 280.
        val w = min(desired.width, min(area.width, side.coerceAtLeast(min(280, area.width))))
        val x = if (openRight) face.x + face.width + gap else face.x - gap - w
        // The card's bottom lines up with the face's bottom.
        return clamp(
            Rectangle(x, face.y + face.height - desired.height, w, desired.height),
            area,
        )
    }

    private fun isCovered(region: Area, p: PairBounds): Boolean =
        region.contains(p.face) && region.contains(p.card)

    data class PairBounds(val face: Rectangle, val card: Rectangle, val faceOnLeft: Boolean)

    /**
     * A collapsed assistant's single window. [window] covers the face and its button row; [avatar]
     * is the on-screen top-left of the shown face. [buttonsAbove] records which side the button
     * row opened on.
     */
    data class Face(val window: Rectangle, val avatar: Point, val buttonsAbove: Boolean)
}
