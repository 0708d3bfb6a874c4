/*
 * Checks HappierClient and AuthService against one StandInServer: signing in again with the
 * recovery key, invite rules, a new chat reaching a second client through the socket, messages
 * reloaded from the cache after a restart, and versioned key-value writes. Each test spends its
 * own invite code, so the order the tests run in does not matter. INV-2 is used twice on purpose,
 * to show that a spent code is refused.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.auth.SecretKeyFormat
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.kv.KvMutation
import com.zenmerex.app.core.kv.KvWrite
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.net.ConnState
import com.zenmerex.app.core.net.HttpException
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class HappierClientTest {
    private val server = StandInServer("INV-1", "INV-2", "INV-3", "INV-4", "INV-5")

    @AfterAll
    fun stopServer() = server.close()

    /**
     * Gives each client a fresh cache folder.
     */
    private fun tempDir() = Files.createTempDirectory("client-cache").toFile()

    @Test
    fun signInWithTheRecoveryKey() = runBlocking {
        val (created, secret) = AuthService.createAccount(server.url, "INV-1")
        val typed = SecretKeyFormat.format(secret)
        // The secret goes to its printed form and back, as a person would type it.
        val creds = AuthService.loginWithSecret(AuthService.normalizeServerUrl(server.url), SecretKeyFormat.parse(typed)!!)
        // The second sign-in gets a new token but the same machine key, and both clients load the
        // same profile id.
        assertNotEquals(created.token, creds.token)
        assertContentEquals(created.machineKey, creds.machineKey)
        val first = HappierClient(created).also { it.loadProfile() }
        val again = HappierClient(creds).also { it.loadProfile() }
        assertEquals(first.me.first { it != null }!!.id, again.me.first { it != null }!!.id)
        // A key the server has never seen, with no invite, makes no account.
        val refused = runCatching { AuthService.loginWithSecret(server.url, Crypto.randomBytes(32)) }.exceptionOrNull()
        assertEquals("signup-disabled", assertIs<HttpException>(refused).errorCode)
    }

    @Test
    fun anAccountNeedsAnInviteThatIsValidAndUnused() = runBlocking {
        val wrong = runCatching { AuthService.createAccount(server.url, "NO-SUCH-CODE") }.exceptionOrNull()
        assertEquals("invite-invalid", assertIs<HttpException>(wrong).errorCode)
        AuthService.createAccount(server.url, "INV-2")
        val used = runCatching { AuthService.createAccount(server.url, "INV-2") }.exceptionOrNull()
        assertEquals("invite-used", assertIs<HttpException>(used).errorCode)
    }

    @Test
    fun aChatMadeOnOneClientShowsOnTheOtherThroughTheSocket() = runBlocking {
        val (creds, secret) = AuthService.createAccount(server.url, "INV-3")
        val other = AuthService.loginWithSecret(server.url, secret)
        val a = HappierClient(creds, tempDir())
        val b = HappierClient(other, tempDir())
        try {
            a.start()
            b.start()
            // b has loaded its chats and listens: the new chat can only reach it as an update.
            withTimeout(15_000) { b.connection.first { it == ConnState.Connected } }
            withTimeout(15_000) { b.sessionsLoaded.first { it } }
            // Created on a, then awaited on b for up to 15 s, checking the name in its metadata.
            val made = a.createSession("chat-1", jsonOf("name" to "Plans for Monday"))
            val seen = withTimeout(15_000) { b.sessions.first { made.id in it } }.getValue(made.id)
            assertEquals("Plans for Monday", seen.metadata["name"].str)
        } finally {
            a.stop()
            b.stop()
        }
    }

    @Test
    fun messagesAreReadBackInOrderAfterARestart() = runBlocking {
        val (creds, _) = AuthService.createAccount(server.url, "INV-4")
        val cache = tempDir()
        val before = HappierClient(creds, cache)
        val sid = before.createSession("chat-2", jsonOf("name" to "Notes")).id
        for (text in listOf("one", "two", "three")) before.sendMessage(sid, text)
        // The first client is stopped before a new one opens on the same cache folder.
        before.stop()

        val after = HappierClient(creds, cache)
        try {
            after.refreshAll()
            after.openSession(sid)
            // Waits for a loaded transcript that holds all three rows.
            val t = withTimeout(15_000) { after.transcript(sid).first { it.loaded && it.rows.size == 3 } }
            // Rows are sorted by seq rather than taken in map order, and seq starts at 1 for the
            // first message.
            val rows = t.rows.values.sortedBy { it.seq }
            assertEquals(listOf("one", "two", "three"), rows.map { it.body["content"]["text"].str })
            assertEquals(listOf(1L, 2L, 3L), rows.map { it.seq })
        } finally {
            after.stop()
        }
    }

    @Test
    fun aKvWriteAtAStaleVersionIsRefused() = runBlocking {
        val (creds, _) = AuthService.createAccount(server.url, "INV-5")
        val client = HappierClient(creds)
        // The values are opaque. An expected version of -1 creates the key at version 0, and a
        // write expecting 0 moves it to 1.
        assertEquals(0L, client.kvSet("draft", "djE=", -1))
        assertEquals(1L, client.kvSet("draft", "djI=", 0))
        // A write that still expects version 0 comes back as a Conflict carrying the current
        // version 1, and the stored value stays the one written at version 1.
        val stale = HappierAccountKv(client).mutate(listOf(KvMutation("draft", "djM=", 0)))
        assertEquals(1L, assertIs<KvWrite.Conflict>(stale).current.single().version)
        assertEquals("djI=" to 1L, client.kvGet("draft"))
        // kvSet throws for the same stale version instead of returning a conflict.
        assertTrue(runCatching { client.kvSet("draft", "djQ=", 0) }.isFailure)
    }
}
