package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.People
import com.zenmerex.app.ui.chat.BubbleGroup
import java.util.Calendar

/**
 * The lines of a people conversation as the list shows them: day marks between days, the
 * unread mark before the first unread message, and the messages, each knowing whether it joins
 * the one above ([BubbleGroup.top]) and below ([BubbleGroup.bottom]): same author within 5 min.
 */
object PeopleFeed {

    sealed interface Item { val key: String }

    data class Msg(val m: People.Message, val group: BubbleGroup) : Item {
        override val key: String get() = m.localId ?: m.id
    }

    /** The start of a day: [at] is its first message's time. */
    data class Day(val at: Long) : Item {
        override val key: String get() = "day:" + dayOf(at)
    }

    /** Where the unread messages begin. */
    data object Unread : Item {
        override val key: String get() = "unread"
    }

    private const val JOIN_MS = 5 * 60 * 1000L

    /** The feed of [messages] (oldest first); the unread mark goes before the first one after [readUpTo]. */
    fun of(messages: List<People.Message>, readUpTo: Long? = null): List<Item> = buildList {
        var marked = false
        messages.forEachIndexed { i, m ->
            val before = messages.getOrNull(i - 1)
            val after = messages.getOrNull(i + 1)
            if (before == null || dayOf(before.at) != dayOf(m.at)) add(Day(m.at))
            if (!marked && readUpTo != null && !m.mine && m.seq > readUpTo) { add(Unread); marked = true }
            add(Msg(m, BubbleGroup(top = joins(before, m), bottom = joins(m, after))))
        }
    }

    private fun joins(a: People.Message?, b: People.Message?): Boolean =
        a != null && b != null && a.fromId == b.fromId && a.mine == b.mine &&
            b.at - a.at in 0..JOIN_MS && dayOf(a.at) == dayOf(b.at)

    private fun dayOf(at: Long): Int = Calendar.getInstance().run {
        timeInMillis = at
        get(Calendar.YEAR) * 1000 + get(Calendar.DAY_OF_YEAR)
    }
}
