package com.zenmerex.app.ui.chat

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The beside-finger arrangement of the floating menu: the band of the
 *  bubble that stays shown, and the area the reveal hugs. Both come out
 *  of one decision so they never disagree. */
object MenuBeside {
    /** The shown band of a bubble taller than the available room, in
     *  the bubble's own coordinates (top edge first), or null when the
     *  full height is shown. */
    data class Slice(val top: Float, val height: Float)

    /** What the frame paints: the band shown (null = the full height)
     *  and one area spanning the shown band plus the menu beside it
     *  (null = nothing to arrange). */
    data class Plan(val slice: Slice?, val reveal: Rect?)

    /**
     * Plans the beside arrangement. [top] and [height] place the bubble
     * in the window, [pressY] is the press in the bubble's coordinates,
     * [margin] is the sheet inset and [chrome] the space taken by the
     * screen's chrome.
     *
     * A bubble that is fully in sight with room for the menu above or
     * below it needs no plan. Otherwise a bubble taller than the room
     * left beside the menu shows a band centred on the press
     * ([minSlice] tall at the least), and [Plan.reveal] covers that band
     * (or the whole bubble) together with the menu.
     */
    fun plan(
        top: Float,
        height: Float,
        pressY: Float,
        menu: Float,
        window: Float,
        margin: Float,
        chrome: Float,
        minSlice: Float,
    ): Plan {
        val bottom = top + height
        /**
         * Chrome is split evenly between top and bottom, so each end must clear half of it.
         */
        val inSight = top >= chrome / 2 && bottom <= window - chrome / 2
        // In sight with room for the menu above or below: nothing to arrange.
        if (inSight && (bottom + menu <= window - margin || top - menu >= margin)) {
            return Plan(null, null)
        }
        /**
         * Room is the window minus both margins, the chrome and the menu, but never less than
         * minSlice. Example: window 800, margin 16, chrome 100, menu 200 gives a room of 468.
         */
        val room = maxOf(minSlice, window - 2 * margin - chrome - menu)
        val slice = if (height <= room) null
            else Slice((pressY - room / 2).coerceIn(0f, height - room), room)
        val from = slice?.top ?: 0f
        val to = from + (slice?.height ?: height)
        // Past the window's middle the menu goes above the shown band,
        // otherwise below it.
        val onTop = top + (from + to) / 2 > window / 2
        val drag = menu + margin
        /**
         * The reveal is in bubble coordinates, widened by the menu plus one margin on the menu's
         * side.
         */
        val reveal = if (onTop) Rect(0f, from - drag, 1f, to)
            else Rect(0f, from, 1f, to + drag)
        return Plan(slice, reveal)
    }

    /** Estimated height of the menu before it has been measured: the
     *  reaction pick with its optional readers and reactors lines, one
     *  row per action (taller with a hint) and the select-text row. */
    fun estimate(reactions: ReactionPick?, items: List<MessageAction>, selectText: Boolean): Dp {
        var width = 0.dp
        if (reactions != null) {
            width += 57.dp // the pick itself
            if (reactions.readers != null) width += 36.dp // who read
            if (reactions.reactors?.list?.isNotEmpty() == true) width += 36.dp // who reacted
        }
        width += items.fold(0.dp) { w, item -> w + if (item.hint != null) 64.dp else 48.dp }
        if (selectText) width += 48.dp
        return width
    }
}
