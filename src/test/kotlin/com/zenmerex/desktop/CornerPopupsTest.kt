/*
 * Checks how CornerStack routes tray messages: to a corner pill, to a toast, or nowhere. Asks
 * stack newest first up to the limit its lambda returns. Chat messages from one session merge into
 * a single pill that counts them. Hovering holds every pill until the pointer leaves. Each test
 * builds a stack with a limit of three, feeds it messages with rising timestamps and reads items,
 * where index 0 is the newest.
 */
package com.zenmerex.desktop

import com.zenmerex.desktop.CornerStack.Route
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class CornerPopupsTest {
    /**
     * Every ask uses the same request id r, so only its session tells two asks apart; answerLink
     * joins both into the allow link.
     */
    private fun ask(session: String) = TrayMessage("Разрешение", "Запустить сборку?", session, true, requestId = "r")
    /**
     * All chat messages come from session p1, and fresh is how many new messages this one adds to
     * the pill's count.
     */
    private fun chat(text: String, fresh: Int = 1, update: Boolean = false) = TrayMessage("Аня", text, "p1", false, fresh = fresh, update = update)

    @Test
    fun asksStackNewestFirstWithinTheLimitAndAnAnsweredOneLeavesAlone() {
        val stack = CornerStack({ 3 })
        // The fourth ask pushes out the oldest one, s1, because the limit is three.
        for ((i, s) in listOf("s1", "s2", "s3", "s4").withIndex()) assertEquals(Route.Corner, stack.route(ask(s), 1_000L + i, canShow = true))
        assertEquals(listOf("s4", "s3", "s2"), stack.items.map { it.sessionId })
        assertEquals("zenmerex://allow?session=s3&request=r", stack.items[1].answerLink(true))
        // Dismissing needs both session and request, and it removes only that card; the rest keep
        // their order.
        assertTrue(stack.dismissRequest("s3", "r"))
        assertEquals(listOf("s4", "s2"), stack.items.map { it.sessionId })

        // Messages of one chat share one pill that counts them and shows the latest.
        stack.route(chat("Привет"), 1_010, canShow = true)
        stack.route(chat("Как дела?", fresh = 2), 1_011, canShow = true)
        // The merged chat pill counts as the newest item, so it goes in front of the asks.
        assertEquals(listOf("p1", "s4", "s2"), stack.items.map { it.sessionId })
        // The count is the sum of the fresh values (1 + 2 = 3), and the text is the latest
        // message.
        assertEquals("Как дела?" to 3, stack.items.first().let { it.text to it.count })
    }

    @Test
    fun aToastTakesOverWhenTheCornerCannotShowAndHoveringHoldsThePills() {
        val stack = CornerStack({ 3 })
        stack.route(chat("Привет"), 1_000, canShow = true)
        stack.route(ask("s1"), 1_001, canShow = true)
        // With canShow false the message turns into a toast, and the chat's existing pill p1
        // leaves the corner; only s1 remains.
        assertEquals(Route.Toast, stack.route(chat("Ты тут?"), 2_000, canShow = false))
        assertEquals(listOf("s1"), stack.items.map { it.sessionId })
        // A later update of that chat follows its toast instead of raising a pill.
        assertEquals(Route.Toast, stack.route(chat("Ау", update = true), 2_001, canShow = true))
        // An update for a session that has neither a pill nor a toast is dropped.
        assertEquals(Route.Drop, stack.route(ask("s9").copy(update = true), 2_002, canShow = true))

        // While hovered, nothing expires. On leave the clock restarts from that moment.
        stack.hover(true, 20_000)
        assertFalse(stack.expire(20_000))
        stack.hover(false, 20_000)
        // The next expiry is SHOW_MS after the hover ended, not after the pills first appeared.
        assertEquals(20_000 + CornerStack.SHOW_MS, stack.nextExpiry())
        assertTrue(stack.expire(20_000 + CornerStack.SHOW_MS))
        assertEquals(emptyList(), stack.items)
    }

    @Test
    fun aTurnsRepliesStackAsCardsEachWithItsOwnTextAndTime() {
        val stack = CornerStack({ 3 })
        val done = TrayMessage("Готово · Сборка", "два", "s1", false, tag = "s1", latest = "два",
            texts = listOf("один", "два"), textKeys = listOf("k1", "k2"), textTimes = listOf(1_000L, 2_000L))
        stack.route(done, 3_000, canShow = true)
        // Each text of the turn becomes its own card at its textTimes entry, newest first.
        assertEquals(listOf("два" to 2_000L, "один" to 1_000L), stack.items.map { it.text to it.at })
    }
}
