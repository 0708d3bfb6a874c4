/*
 * Covers two start-up mechanisms. SingleInstance.acquire on a data folder gives the first launch a
 * holder; a later launch passes its link to that holder through onShow and gets null. ActionLinks
 * signs acting links with a key kept in a file, and mayAct later checks an action name against the
 * link's query parameters.
 */
package com.zenmerex.desktop

import java.io.File
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** `zenmerex://` links, handed over by a second launch and signed for acting hosts. */
class StartLinksTest {
    private val dir: File = Files.createTempDirectory("zenmerex-start").toFile()

    @Test
    fun secondLaunchHandsItsLinkToTheFirstInstance() {
        val first = assertNotNull(SingleInstance.acquire(dir))
        val shown = CompletableFuture<String?>()
        // Completing a future lets the test wait for the hand-over with a timeout instead of
        // polling.
        first.onShow = { shown.complete(it) }
        try {
            // The second launch ends (null) once the running instance has taken its link.
            assertNull(SingleInstance.acquire(dir, "zenmerex://open?session=s1", waitMs = 5_000))
            assertEquals("zenmerex://open?session=s1", shown.get(5, TimeUnit.SECONDS))
        } finally {
            // Both calls run even when a check fails, so the folder is let go before the next
            // test.
            first.close()
            first.release()
        }
    }

    @Test
    fun anActingLinkActsOnlyWithThisAppsKeyAcrossLaunches() {
        val keyFile = File(dir, "action-link-key")
        // A new ActionLinks on the same key file checks the signature, so the key has to persist
        // between instances.
        val signed = ActionLinks(keyFile).sign("zenmerex://allow?session=s1&request=r1")
        // A later launch reads the same key from the data folder.
        val next = ActionLinks(keyFile)
        assertTrue(next.mayAct("allow", query(signed)))
        // The same link without signing is refused.
        assertFalse(next.mayAct("allow", query("zenmerex://allow?session=s1&request=r1")))
        assertFalse(next.mayAct("deny", query("zenmerex://deny?session=s1&request=r1&k=" + "0".repeat(64))))
    }

    /**
     * Splits the query on & and then on the first =. Values are not URL-decoded, and a part
     * without = maps to itself, since both substring calls return the whole string when = is
     * missing.
     */
    private fun query(link: String): Map<String, String> =
        link.substringAfter('?').split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
}
