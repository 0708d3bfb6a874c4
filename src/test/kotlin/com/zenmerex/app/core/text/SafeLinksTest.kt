/*
 * Checks how message text is turned into links. A tap on a mention-scheme link opens it, and a tap
 * on a foreign scheme is refused. Bare URLs are cut cleanly from surrounding punctuation. Pasted
 * HTML is converted without turning invalid character references into characters and without
 * keeping script hrefs.
 */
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

    @Test
    fun `a bare address keeps a closing parenthesis of its own and drops one around it`() {
        val own = "https://en.wikipedia.org/wiki/Solaris_(1972_film)"
        // The trailing full stop is dropped, but the parentheses that belong to the URL are kept.
        assertEquals(listOf(own), SafeLinks.plainLinks("see $own.").map { it.text })
        // Parentheses that wrap the whole URL are not part of it.
        assertEquals(listOf("https://x.io/a"), SafeLinks.plainLinks("(https://x.io/a)").map { it.text })
    }

    @Test
    fun `pasted html keeps a character number beyond unicode as written and drops a script link`() {
        // 0x110000 is one past the highest Unicode code point, so the reference stays literal
        // text.
        assertEquals("a &#x110000; b", HtmlToMarkdown.convert("<p>a &#x110000; b</p>").trim())
        // The script href is dropped even with leading whitespace and mixed case, and only the
        // link text remains.
        assertEquals("x", HtmlToMarkdown.convert("<a href=\" JavaScript:alert(1)\">x</a>").trim())
    }
}
