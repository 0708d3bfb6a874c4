/*
 * Covers archiving chats across two clients of one account, and the AutoArchive rule for picking
 * idle chats. Sessions are created on one client and read on another after refreshAll, so the
 * archive checks go through the server.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.model.jsonOf
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ManageSessionsTest {
    /**
     * One invite code per test.
     */
    private val server = StandInServer("G-0", "G-1")
    private val clients = mutableListOf<HappierClient>()

    @AfterAll
    fun stop() {
        clients.forEach { it.stop() }
        server.close()
    }

    /**
     * Each client gets its own cache folder and is stopped in stop().
     */
    private fun client(creds: com.zenmerex.app.core.auth.Credentials) =
        HappierClient(creds, Files.createTempDirectory("sessions").toFile()).also { clients += it }

    @Test
    fun anArchivedChatLeavesTheListAndIsFoundInTheArchiveUntilItIsBroughtBack() = runBlocking {
        val (creds, secret) = AuthService.createAccount(server.url, "G-0")
        val phone = client(creds)
        val old = phone.createSession("old", jsonOf("name" to "Старый")).id
        val kept = phone.createSession("kept", jsonOf("name" to "Нужный")).id
        phone.archive(old)

        // A second client on the same account with its own cache; after a reload, the archived
        // chat is absent from its list.
        val laptop = client(AuthService.loginWithSecret(server.url, secret))
        laptop.refreshAll()
        assertEquals(setOf(kept), laptop.sessions.value.keys)
        val archive = ArchivedChats(laptop)
        // Loading the archive adds the archived chat to sessions with archivedAt set, and with
        // nothing left to load the state reports hasMore false.
        archive.loadMore()
        assertNotNull(laptop.sessions.value.getValue(old).archivedAt)
        assertEquals(ArchivedChats.State(started = true, loading = false, hasMore = false), archive.state.value)

        // Unarchiving on the phone clears archivedAt on the laptop after a reload.
        phone.archive(old, unarchive = true)
        laptop.refreshAll()
        assertNull(laptop.sessions.value.getValue(old).archivedAt)
    }

    @Test
    fun autoArchiveTakesOnlyIdleChatsThatAreSafeToStop() = runBlocking {
        val phone = client(AuthService.createAccount(server.url, "G-1").first)
        val now = System.currentTimeMillis()
        // Makes local copies only: updatedAt is pushed back by the given hours (3,600,000 ms each)
        // and activeAt is cleared; nothing is sent to the server.
        suspend fun idle(tag: String, hours: Long) = phone.createSession(tag, jsonOf("name" to tag)).copy(updatedAt = now - hours * 3_600_000, activeAt = 0)
        val stale = idle("stale", 30)
        val fresh = idle("fresh", 2)
        val pinned = idle("pinned", 30)
        val working = idle("working", 30).copy(active = true, runState = "active")
        val queued = idle("queued", 30).copy(pendingCount = 1)
        val all = listOf(stale, fresh, pinned, working, queued)
        // With the default hours only the plain 30-hour-old chat is due: fresh is 2 hours old,
        // pinned is excluded by the set, working is active, and queued has a pending message.
        assertEquals(listOf(stale.id), AutoArchive.due(all, now, AutoArchive.hours(null), setOf(pinned.id), emptySet()).map { it.id })
        // An account that turned it off keeps everything.
        assertEquals(emptyList(), AutoArchive.due(all, now, AutoArchive.hours(AutoArchive.withHours(jsonOf(), 0)), emptySet(), emptySet()))
        // With a 72-hour limit, a chat idle for 30 hours is not due.
        assertFalse(stale.id in AutoArchive.due(all, now, 72, emptySet(), emptySet()).map { it.id })
    }
}
