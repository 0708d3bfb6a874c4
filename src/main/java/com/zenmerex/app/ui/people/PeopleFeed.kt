/*
 * Builds the flat list of rows a people conversation shows from the messages and the group's
 * service changes. Both inputs are merged and ordered by seq. One pass then inserts a day mark
 * whenever the calendar day changes, places the unread mark once, and gives each message its
 * bubble grouping from its neighbours in that merged order. Keys are derived per item for the
 * list, and the day keys are built from the same day number used for the comparisons.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleGroups
import com.zenmerex.app.ui.chat.BubbleGroup
import java.util.Calendar

/**
 * The lines of a people conversation as the list shows them: day marks between days, the
 * unread mark before the first unread message, the group's changes in their place, and the
 * messages, each knowing whether it joins the one above ([BubbleGroup.top]) and below
 * ([BubbleGroup.bottom]): same author within 5 min, with no change between them.
 */
object PeopleFeed {

    sealed interface Item { val key: String }

    data class Msg(val m: People.Message, val group: BubbleGroup) : Item {
        /**
         * localId wins over id whenever it is set, so the row's key does not depend on id while
         * localId exists.
         */
        override val key: String get() = m.localId ?: m.id
    }

    /** The start of a day: [at] is its first message's time. */
    data class Day(val at: Long) : Item {
        /**
         * Keyed by calendar day rather than the exact time, so one day always yields the same key.
         */
        override val key: String get() = "day:" + dayOf(at)
    }

    /** A change of the group (created, renamed, members added or removed), told in one line. */
    data class Change(val service: PeopleGroups.Service) : Item {
        override val key: String get() = "service:" + service.id
    }

    /** Where the unread messages begin. */
    data object Unread : Item {
        override val key: String get() = "unread"
    }

    /**
     * 5 minutes, which is 300000 ms.
     */
    private const val JOIN_MS = 5 * 60 * 1000L

    /**
     * The feed of [messages] and the group's [changes] in seq order (oldest first); the unread mark
     * goes before the first message after [readUpTo].
     */
    fun of(messages: List<People.Message>, readUpTo: Long? = null, changes: List<PeopleGroups.Service> = emptyList()): List<Item> = buildList {
        // Concatenating messages before changes and using a stable sort means a message and a
        // change with equal seq keep the message first.
        val lines = (messages + changes).sortedBy { if (it is People.Message) it.seq else (it as PeopleGroups.Service).seq }
        var marked = false
        lines.forEachIndexed { i, line ->
            val before = lines.getOrNull(i - 1)
            val at = atOf(line)
            // The day mark takes the time of the first line of its day, which may be a change
            // rather than a message.
            if (before == null || dayOf(atOf(before)) != dayOf(at)) add(Day(at))
            // Changes get no grouping, and since the joins checks below cast neighbours with as?,
            // a change between two messages splits their bubbles.
            if (line is PeopleGroups.Service) { add(Change(line)); return@forEachIndexed }
            val m = line as People.Message
            // Only the first message from someone else with seq above readUpTo gets the mark. Own
            // messages never trigger it, and a null readUpTo means no mark at all.
            if (!marked && readUpTo != null && !m.mine && m.seq > readUpTo) { add(Unread); marked = true }
            add(Msg(m, BubbleGroup(top = joins(before as? People.Message, m), bottom = joins(m, lines.getOrNull(i + 1) as? People.Message))))
        }
    }

    private fun atOf(line: Any): Long = if (line is People.Message) line.at else (line as PeopleGroups.Service).at

    /**
     * The gap must be 0 to 300000 ms inclusive and the two messages must fall on the same day. A
     * negative gap never joins, and neither do two messages a minute apart across midnight.
     */
    private fun joins(a: People.Message?, b: People.Message?): Boolean =
        a != null && b != null && a.fromId == b.fromId && a.mine == b.mine &&
            b.at - a.at in 0..JOIN_MS && dayOf(a.at) == dayOf(b.at)

    /**
     * Uses the default time zone, and year * 1000 + day of year stays unique because day of year
     * is at most 366. For example, day 45 of year Y gives Y * 1000 + 45.
     */
    private fun dayOf(at: Long): Int = Calendar.getInstance().run {
        timeInMillis = at
        get(Calendar.YEAR) * 1000 + get(Calendar.DAY_OF_YEAR)
    }
}
