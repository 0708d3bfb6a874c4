/*
 * Passes lists of People.Message to PeopleFeed.of and checks the entries it builds: Day marks, one
 * Unread mark, Msg entries with top and bottom run flags, and service changes placed by seq.
 * Mapping each entry to a short key lets one assertion check the whole order.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleGroups
import java.util.Calendar
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

/** The people chat's feed: day marks, the unread mark, and messages joined into runs. */
class PeopleFeedTest {

    /**
     * A fixed morning start, so adding a full day lands on the next calendar day while the minute
     * offsets stay within the first day.
     */
    private val morning = Calendar.getInstance().apply { set(2026, 2, 3, 9, 0, 0) }.timeInMillis
    private val minute = 60_000L

    /**
     * Builds a message whose id is "m" plus seq and whose author is "me" or "friend", depending on
     * mine.
     */
    private fun msg(seq: Long, at: Long, mine: Boolean) =
        People.Message("m$seq", seq, null, if (mine) "me" else "friend", null, "text $seq", at, mine)

    @Test
    fun `messages of one author close in time join, a new day and unread messages are marked`() {
        // With readUpTo = 4 only m5 is unread, so the Unread mark comes right before it, after
        // that day's Day mark.
        val feed = PeopleFeed.of(
            listOf(
                msg(1, morning, mine = false),
                msg(2, morning + 2 * minute, mine = false), // joins the one above
                msg(3, morning + 3 * minute, mine = true), // another author
                msg(4, morning + 20 * minute, mine = true), // too late to join
                msg(5, morning + 24 * 60 * minute, mine = false), // the next day, unread
            ),
            readUpTo = 4,
        )
        assertEquals(
            listOf("day", "m1", "m2", "m3", "m4", "day", "unread", "m5"),
            feed.map { if (it is PeopleFeed.Day) "day" else if (it == PeopleFeed.Unread) "unread" else it.key },
        )
        val msgs = feed.filterIsInstance<PeopleFeed.Msg>().associate { it.m.id to it.group }
        // top means a message joins the one above it, and bottom means it joins the one below. m1
        // and m2 are two minutes apart from one author, so m1 has only bottom and m2 only top. m3
        // changes author and m4 comes 17 minutes after m3, so both stand alone.
        assertEquals(false to true, msgs.getValue("m1").let { it.top to it.bottom })
        assertEquals(true to false, msgs.getValue("m2").let { it.top to it.bottom })
        assertEquals(false to false, msgs.getValue("m3").let { it.top to it.bottom })
        assertEquals(false to false, msgs.getValue("m4").let { it.top to it.bottom })
        assertIs<PeopleFeed.Day>(feed.first())
    }

    @Test
    fun `a group change stands in its seq place and parts the messages around it`() {
        val feed = PeopleFeed.of(
            listOf(msg(1, morning, mine = false), msg(3, morning + minute, mine = false)),
            changes = listOf(PeopleGroups.Service("s2", 2, morning + minute, "Аня изменила название группы")),
        )
        assertEquals(listOf("day", "m1", "service:s2", "m3"), feed.map { if (it is PeopleFeed.Day) "day" else it.key })
        // m1 and m3 share an author and are one minute apart, yet the service entry at seq 2
        // between them keeps m1 from joining downward.
        assertEquals(false, feed.filterIsInstance<PeopleFeed.Msg>().first().group.bottom)
    }
}
