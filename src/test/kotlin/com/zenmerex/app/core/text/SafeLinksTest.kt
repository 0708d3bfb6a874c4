package com.zenmerex.app.core.text

import com.zenmerex.app.core.people.Mentions
import kotlin.test.Test
import kotlin.test.assertEquals

/** A tapped link in a message: the app's own @mention link opens the member's card, a foreign scheme is refused. */
class SafeLinksTest {
    @Test
    fun `a mention link opens and an unknown scheme is refused`() {
        assertEquals(SafeLinks.Action.Open, SafeLinks.decide(Mentions.SCHEME + "member-id", "hi @boris"))
        assertEquals(SafeLinks.Action.Refuse, SafeLinks.decide("javascript:alert(1)", "hi @boris"))
    }
}
