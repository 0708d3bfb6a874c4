/*
 * Checks that a finished agent turn reaches DesktopContainer.messages and becomes a corner notice
 * with the right text. Each test signs up its own account on a shared StandInServer, runs a
 * StandInMachine, and signs a headless container in. The container's client flow yields the client
 * once login completes. The second test first runs a turn from a separate HappierClient before the
 * desktop signs in. This shows that the later notice carries only the new turn's reply.
 */
package com.zenmerex.desktop

import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.auth.SecretKeyFormat
import com.zenmerex.app.core.sync.Delivery
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.StandInMachine
import com.zenmerex.app.core.sync.StandInServer
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance

/** The stand-in machine's agent finishes a turn, and the desktop tells it as a corner notice. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AgentNoticeTest {
    /**
     * Shared by both tests, hence PER_CLASS; each test uses one of its two account names.
     */
    private val server = StandInServer("INV-N1", "INV-N2")

    @AfterAll
    fun stopServer() = server.close()

    @Test
    fun aFinishedTurnBecomesACornerNotice() = runBlocking {
        val (creds, secret) = AuthService.createAccount(server.url, "INV-N1")
        val folder = Files.createTempDirectory("machine").toFile()
        StandInMachine(server.url, SecretKeyFormat.format(secret), folder).use { machine ->
            val container = DesktopContainer(Files.createTempDirectory("desktop").toFile(), headless = true)
            try {
                container.login(creds)
                // container.client is null until login finishes. first { it != null } waits up to
                // 15 s, and !! unwraps the result.
                val client = withTimeout(15_000) { container.client.first { it != null } }!!
                withTimeout(20_000) { client.machines.first { it[machine.id]?.active == true } }
                val sid = client.spawnSession(HappierClient.SpawnRequest(machine.id, folder.path, "claude", null, null, "default", null))
                // the notices are not kept for late listeners: listen before the turn
                val told = async(start = CoroutineStart.UNDISPATCHED) {
                    withTimeout(30_000) { container.messages.first { it.sessionId == sid } }
                }
                client.enqueue(sid, "build it", Delivery.Send)
                // With a CornerStack built on a lambda returning 3, one offered message must yield
                // exactly one item.
                val stack = CornerStack({ 3 })
                stack.offer(told.await(), System.currentTimeMillis())
                val notice = stack.items.single()
                assertEquals(sid, notice.sessionId)
                // The reply echoes the message and counts its words: «build it» has 2.
                assertTrue("You said: build it (2 words)" in notice.text, notice.text)
            } finally {
                container.logout()
            }
        }
    }

    /** The notice of a turn tells its own reply, not one told before the desktop signed in. */
    @Test
    fun aNoticeTellsOnlyItsTurnsReply() = runBlocking {
        val (creds, secret) = AuthService.createAccount(server.url, "INV-N2")
        val folder = Files.createTempDirectory("machine").toFile()
        StandInMachine(server.url, SecretKeyFormat.format(secret), folder).use { machine ->
            val phone = HappierClient(creds, Files.createTempDirectory("phone").toFile()).apply { start() }
            val container = DesktopContainer(Files.createTempDirectory("desktop").toFile(), headless = true)
            try {
                withTimeout(20_000) { phone.machines.first { it[machine.id]?.active == true } }
                val sid = phone.spawnSession(HappierClient.SpawnRequest(machine.id, folder.path, "claude", null, null, "default", null))
                phone.enqueue(sid, "one", Delivery.Send)
                // The desktop signs in only after the phone sees the session's seq reach at least
                // 3. This puts the first turn's reply before the desktop's login.
                withTimeout(20_000) { phone.sessions.first { (it[sid]?.seq ?: 0) >= 3 } }
                container.login(creds)
                val client = withTimeout(15_000) { container.client.first { it != null } }!!
                // Waits until the desktop's client lists the session, so the turn sent next
                // belongs to a session it already knows.
                withTimeout(15_000) { client.sessions.first { sid in it } }
                val told = async(start = CoroutineStart.UNDISPATCHED) {
                    withTimeout(30_000) { container.messages.first { it.sessionId == sid } }
                }
                phone.enqueue(sid, "two", Delivery.Send)
                // texts must hold only the reply to «two», with its singular word count; the reply
                // to «one» must not reappear.
                assertEquals(listOf("You said: two (1 word)"), told.await().texts)
            } finally {
                // The container logs out before the phone client stops, whether or not the
                // assertions passed.
                container.logout()
                phone.stop()
            }
        }
    }
}
