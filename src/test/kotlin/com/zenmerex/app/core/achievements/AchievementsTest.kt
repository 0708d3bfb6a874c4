/*
 * Tests achievements end to end against a server: a client records facts, the book decides what is
 * earned, and the earned entries are stored with the account so other devices receive them. The
 * PER_CLASS lifecycle lets all tests share one server. Each test creates its own account, so the
 * tests do not share state, and stop shuts down every client made through client before closing
 * the server.
 */
package com.zenmerex.app.core.achievements

import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.StandInServer
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AchievementsTest {
    /**
     * Each test creates its account under one of these names.
     */
    private val server = StandInServer("H-0", "H-1")
    private val clients = mutableListOf<HappierClient>()

    @AfterAll
    fun stop() {
        clients.forEach { it.stop() }
        server.close()
    }

    /**
     * Each client gets its own temporary directory and is recorded so that stop can shut it down.
     */
    private fun client(creds: com.zenmerex.app.core.auth.Credentials) =
        HappierClient(creds, Files.createTempDirectory("achievements").toFile()).also { clients += it }

    @Test
    fun theFirstVoiceTalkEarnsItsBadgeOnceForTheProfileAndEveryDevice() = runBlocking {
        val (creds, secret) = AuthService.createAccount(server.url, "H-0")
        val phone = client(creds)
        phone.achievements.load()
        // The first talk earns "voice", and the entry keeps the reference of the talk that earned
        // it.
        phone.noteAchievement("talk", "s-1")
        assertEquals(listOf("voice" to "s-1"), phone.achievements.state.value.earned.values.map { it.id to it.ref })
        // The profile shows the whole book.
        assertEquals(listOf("voice"), phone.get("/v1/zenmerex/achievements")["earned"].arr.orEmpty().map { it["id"].str })
        // A second talk leaves nothing to count, so the badge is earned only once.
        phone.noteAchievement("talk", "s-2")
        assertEquals(emptyList(), phone.countAchievements())

        val laptop = client(AuthService.loginWithSecret(server.url, secret))
        laptop.achievements.load()
        // The second device reloads every 100 ms until the badge arrives and gives up after 10 s.
        // The reference must still be that of the first talk.
        withTimeout(10_000) { while ("voice" !in laptop.achievements.state.value.earned) { delay(100); laptop.achievements.load() } }
        assertEquals("s-1", laptop.achievements.state.value.earned.getValue("voice").ref)
    }

    @Test
    fun aWeekOfDaysInARowIsEarnedOnlyWithoutAGap() = runBlocking {
        val phone = client(AuthService.createAccount(server.url, "H-1").first)
        val book = phone.achievements
        book.load()
        // Noon local time 30 days ago, so every visit lies in the past. Starting at noon keeps
        // each added DAY_MS step on its own calendar day even if the clock shifts by an hour.
        val noon = AchievementFacts.dayOf(System.currentTimeMillis()).atTime(12, 0)
            .atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli() - 30 * AchievementFacts.DAY_MS
        // Six days, a day off, then six more: never seven in a row.
        for (d in (0..5) + (7..12)) book.visited(noon + d * AchievementFacts.DAY_MS)
        assertTrue(phone.countAchievements().none { it.id == "days-7" })
        // Day 13 stretches the run from day 7 to seven days, so days-7 is reported now, and it is
        // the only new entry.
        book.visited(noon + 13 * AchievementFacts.DAY_MS)
        assertEquals(listOf("days-7"), phone.countAchievements().map { it.id })
    }
}
