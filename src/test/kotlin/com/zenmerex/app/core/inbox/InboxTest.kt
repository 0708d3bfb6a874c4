/*
 * Tests the inbox across devices and restarts. Notices written and flushed by one client reach
 * another after load. InboxModel.build turns sessions, items and a time into the sections and
 * badge count. InboxFailures keeps the hidden failures as a saved string, so a hidden failure
 * stays hidden after a restart until a newer failure arrives.
 */
package com.zenmerex.app.core.inbox

import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.StandInServer
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class InboxTest {
    private val server = StandInServer("I-0", "I-1")
    private val clients = mutableListOf<HappierClient>()

    @AfterAll
    fun stop() {
        clients.forEach { it.stop() }
        server.close()
    }

    private fun client(creds: com.zenmerex.app.core.auth.Credentials) =
        HappierClient(creds, Files.createTempDirectory("inbox").toFile()).also { clients += it }

    /** A started client, once its first load is done. */
    private suspend fun started(creds: com.zenmerex.app.core.auth.Credentials) = client(creds).also {
        it.start()
        // _initialLoad stays non-null while the first load runs, and the wait fails after 15 s.
        withTimeout(15_000) { while (it._initialLoad.value != null) delay(50) }
    }

    @Test
    fun aNoticeAddedOnOneDeviceIsNewOnAnotherUntilItIsReadThere() = runBlocking {
        val (creds, secret) = AuthService.createAccount(server.url, "I-0")
        val phone = started(creds)
        val laptop = started(AuthService.loginWithSecret(server.url, secret))
        phone.inbox.addSystem("n-1", "Обновление", "Вышла новая версия")
        // Each device flushes its change before the other loads, so the notice and its read state
        // travel both ways.
        phone.inbox.flush()

        laptop.inbox.load()
        val now = System.currentTimeMillis()
        val seen = InboxModel.build(laptop.sessions.value, laptop.inbox.items.value, now)
        assertEquals(listOf("Вышла новая версия"), seen.system.map { it.text })
        // Unread on the laptop, the notice appears under system and adds 1 to the badge.
        assertEquals(1, seen.badge)

        laptop.inbox.markRead("n-1")
        laptop.inbox.flush()
        phone.inbox.load()
        val read = InboxModel.build(phone.sessions.value, phone.inbox.items.value, now + 1)
        // After being marked read on the laptop, it appears on the phone under earlier, and the
        // badge is 0.
        assertEquals(0, read.badge)
        assertEquals(listOf("n-1"), read.earlier.map { it.id })
    }

    @Test
    fun aHiddenFailureStaysHiddenAfterARestartUntilTheChatFailsAgain() = runBlocking {
        val (creds, _) = AuthService.createAccount(server.url, "I-1")
        val made = client(creds).createSession("work-1", jsonOf("name" to "Сборка"))
        // A runtime issue at 1700, before the build time 2000, makes the session count as one work
        // failure.
        val failed = made.copy(runtimeIssue = jsonOf("source" to "runtime", "code" to "E1", "message" to "boom", "occurredAt" to 1700))
        var saved: String? = null
        // Starts with nothing saved. The callback keeps each saved string, so a new InboxFailures
        // built from it acts as the app after a restart.
        val failures = InboxFailures(null) { saved = it }
        val model = InboxModel.build(mapOf(made.id to failed), emptyList(), 2000)
        assertEquals(1, model.counts.work)
        failures.hide(model.failures.single())

        val restarted = InboxFailures(assertNotNull(saved))
        // The restored hidden set removes this failure. The same issue at the later time 1800 no
        // longer matches the hidden key, so it shows again.
        assertEquals(emptyList(), InboxModel.build(mapOf(made.id to failed), emptyList(), 2000, restarted.hidden.value).failures)
        val again = failed.copy(runtimeIssue = jsonOf("source" to "runtime", "code" to "E1", "message" to "boom", "occurredAt" to 1800))
        assertEquals(listOf(made.id), InboxModel.build(mapOf(made.id to again), emptyList(), 2000, restarted.hidden.value).failures.map { it.session.id })
        // A chat that is working again shows no failure card at all.
        assertNull(InboxModel.failureKey(again.copy(active = true, runState = "active")))
    }
}
