/*
 * Comparator that sorts messages by ascending seq.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.People

/** Порядок сообщений по seq. */
class PeopleChatOlderMediaComparator : Comparator<People.Message> {
    override fun compare(a: People.Message, b: People.Message): Int {
        // For seq 3 against 7 this returns a negative value, so 3 sorts first.
        return compareValues(a.seq, b.seq)
    }
}
