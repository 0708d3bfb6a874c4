/*
 * Turns input counter snapshots into Russian display text and badge contents, and sizes the window
 * when a badge is shown. The snapshot's visibility flags decide which devices appear, and compact
 * and exact do all number formatting. Nothing is stored, so calls may come in any order.
 */
package com.zenmerex.desktop

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Functions
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material.icons.outlined.Mouse
import androidx.compose.ui.graphics.vector.ImageVector
import java.awt.Point
import java.awt.Rectangle
import java.awt.geom.Area
import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Pure display decisions for the additional desktop counters. */
object FloatingCounterPresentation {

    /** The preferred key while it is still present, otherwise the first one. */
    fun primary(keys: List<String>, preferred: String?): String? =
        preferred?.takeIf { it in keys } ?: keys.firstOrNull()

    /**
     * Uses the largest unit the value reaches and prints one decimal in the Russian locale, so
     * 1_500 gives "1,5 тыс." and 2_300_000 gives "2,3 млн". Zero and negative values print
     * unchanged.
     */
    fun compact(value: Long): String = when {
        value < 1_000L -> value.toString()
        value < 1_000_000L -> String.format(Locale.forLanguageTag("ru"), "%.1f тыс.", value / 1_000.0)
        value < 1_000_000_000L -> String.format(Locale.forLanguageTag("ru"), "%.1f млн", value / 1_000_000.0)
        else -> String.format(Locale.forLanguageTag("ru"), "%.1f млрд", value / 1_000_000_000.0)
    }

    /**
     * Full value with Russian digit grouping; the description uses it, while the badge uses
     * compact.
     */
    fun exact(n: Long): String = NumberFormat.getIntegerInstance(Locale.forLanguageTag("ru")).format(n)

    /**
     * Shows an epoch-millisecond time as day and month name in the system time zone.
     */
    fun sinceDay(at: Long): String = Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("d MMMM", Locale.forLanguageTag("ru")))

    /**
     * One sentence per shown device, joined by a space; empty when neither device is shown.
     */
    fun description(s: InputCounterSnapshot): String = buildList {
        if (s.showMouse) add(line("Мышь", s.counted.mouse, s.today.mouse, s.total.mouse))
        if (s.showKeyboard) add(line("Клавиатура", s.counted.keys, s.today.keys, s.total.keys))
    }.joinToString(" ")

    /**
     * Today and total appear only when they differ from counted, so counted 5, today 5, total 12
     * gives "Мышь: 5, за всё время 12."
     */
    private fun line(device: String, counted: Long, today: Long, total: Long): String {
        val parts = buildList {
            add("$device: ${exact(counted)}")
            if (today != counted) add("сегодня ${exact(today)}")
            if (total != counted) add("за всё время ${exact(total)}")
        }
        return parts.joinToString(", ") + "."
    }

    /**
     * With both devices shown, only the counted values appear. A single device also gets a total
     * entry, but only when its total differs from counted.
     */
    fun badgeParts(s: InputCounterSnapshot): List<Pair<ImageVector, String>> = when {
        s.showMouse && s.showKeyboard -> listOf(
            Icons.Outlined.Mouse to compact(s.counted.mouse),
            Icons.Outlined.Keyboard to compact(s.counted.keys),
        )
        s.showKeyboard -> listOfNotNull(
            Icons.Outlined.Keyboard to compact(s.counted.keys),
            if (s.total.keys != s.counted.keys) Icons.Outlined.Functions to compact(s.total.keys) else null,
        )
        s.showMouse -> listOfNotNull(
            Icons.Outlined.Mouse to compact(s.counted.mouse),
            if (s.total.mouse != s.counted.mouse) Icons.Outlined.Functions to compact(s.total.mouse) else null,
        )
        else -> emptyList()
    }

    /**
     * Window to place and accept input for. With a badge the box grows downwards; when the
     * enlarged bounds don't fit the available areas, they are clamped to the current display.
     */
    fun bounds(base: Rectangle, badge: Boolean, areas: List<Rectangle>, scale: Float = 1f): Rectangle {
        // Returns a new Rectangle, so the result is never the caller's object.
        if (!badge) return Rectangle(base)
        val expanded = Rectangle(
            base.x,
            base.y,
            base.width,
            base.height + FloatingAssistantPlacement.scaled(40, scale),
        )
        // Because the areas are united, a box that straddles adjacent displays still counts as
        // fitting.
        val open = Area()
        areas.forEach { open.add(Area(it)) }
        if (open.contains(expanded)) return expanded
        // FloatingAssistantPlacement.monitor picks the display from a point at the base's
        // horizontal centre, 44 px below its top.
        val center = Point(base.x + base.width / 2, base.y + 44)
        return FloatingAssistantPlacement.clamp(expanded, FloatingAssistantPlacement.monitor(center, areas))
    }
}
