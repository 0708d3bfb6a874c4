/*
 * Runs the app features of HappierClient against one StandInServer made with eight account codes,
 * A-0 to A-7: plan syncing, chess and durak tables between friends, the premium state and problem
 * reports. account() hands out the codes in order through the codes counter, so the class can
 * create at most eight accounts in all. friends() builds a pair who have added each other and
 * returns the first one's view of the second, which a table invite needs. Tables are read through
 * seen(), which refreshes the server copy before every read.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.games.tables.TableRules
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.plans.PlanType
import com.zenmerex.app.core.reports.BugReports
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class HappierClientAppsTest {
    private val server = StandInServer(*Array(8) { "A-$it" })
    /**
     * Index of the next unused account code. It only ever grows and is shared by every test in the
     * class.
     */
    private var codes = 0
    private val clients = mutableListOf<HappierClient>()

    @AfterAll
    fun stop() {
        clients.forEach { it.stop() }
        server.close()
    }

    private suspend fun account(name: String): Pair<HappierClient, ByteArray> {
        val (creds, secret) = AuthService.createAccount(server.url, "A-${codes++}")
        // The name is set before the client is returned, so every account already has one when
        // friends read it.
        return HappierClient(creds, Files.createTempDirectory("apps").toFile()).also { it.setName(name); clients += it } to secret
    }

    /** Two friends; the first one's view of the second. */
    private suspend fun friends(): Triple<HappierClient, HappierClient, People.Person> {
        val ann = account("Аня").first
        val bob = account("Боря").first
        ann.addFriend(bob.creds.identity!!)
        bob.addFriend(ann.creds.identity!!)
        // Returns ann's view of bob, which lobbyWith uses to seat him at the table.
        return Triple(ann, bob, ann.friends().single { it.id == bob.creds.identity })
    }

    /** [client]'s copy of the server's table [id], read again. */
    private suspend fun seen(client: HappierClient, id: String): TableItem {
        // Refreshes first, because otherwise the cached table would not show moves that the other
        // player has just made.
        client.tables.server.refresh(id)
        return assertNotNull(client.tables.server.table(id))
    }

    @Test
    fun aPlanAndANoteSavedOnOneDeviceAreListedOnAnother() = runBlocking {
        val (phone, secret) = account("Аня")
        phone.plans.save(PlanItem.made(PlanType.Task, "Купить хлеб"))
        // The notes page writes a new note the way it writes an edit: the change gets null for a note not stored yet.
        val note = PlanItem.made(PlanType.Note, "Идеи", text = "летом — на море")
        phone.plans.updateSoon(note.id, this) { it ?: note }
        // Waits until the note is listed and nothing is waiting to be saved, so the save has
        // reached the server before the laptop loads.
        withTimeout(10_000) { phone.plans.items.first { note.id in it }; phone.plans.waiting.first { it == 0 } }
        val laptop = HappierClient(AuthService.loginWithSecret(server.url, secret), Files.createTempDirectory("apps").toFile()).also { clients += it }
        laptop.plans.load()
        val items = laptop.plans.items.value.values.map { it.item }
        assertEquals(listOf("Купить хлеб"), items.filter { it.type == PlanType.Task }.map { it.title })
        assertEquals(listOf("летом — на море"), items.filter { it.type == PlanType.Note }.map { it.text })
    }

    @Test
    fun chessWithAFriendTakesLegalMovesInTurnAndRefusesAnIllegalOne() = runBlocking {
        val (ann, bob, bobToAnn) = friends()
        val id = TablePlay.lobbyWith(ann, TableRules.Kind.Chess, bobToAnn)
        bob.tables.load()
        // assertNotNull also returns the non-null table that join needs.
        assertIs<TableItem.Change.Done>(TablePlay.join(bob, assertNotNull(bob.tables.server.table(id))))
        // A full table starts by itself after a short countdown; the host may start it sooner.
        TablePlay.start(ann, id)
        assertIs<TableItem.Change.Done>(TablePlay.friendMove(ann, seen(ann, id), "e2e4"))
        // e7e4 is not a legal pawn move, so it is refused as illegal_move even though it is bob's
        // turn.
        assertEquals("illegal_move", assertIs<TableItem.Change.Refused>(TablePlay.friendMove(bob, seen(bob, id), "e7e4")).code)
        // ann has just moved, so a second move of hers is refused as not_your_turn.
        assertEquals("not_your_turn", assertIs<TableItem.Change.Refused>(TablePlay.friendMove(ann, seen(ann, id), "d2d4")).code)
        assertIs<TableItem.Change.Done>(TablePlay.friendMove(bob, seen(bob, id), "e7e5"))
        // Only the two accepted moves are recorded, in order, in seat 0's board game.
        assertEquals(listOf("e2e4", "e7e5"), assertNotNull(seen(ann, id).asBoardGameOf(0)).moves.map { it.m })
    }

    @Test
    fun aDurakTableIsDealtByTheServerAndPlayedInTurn() = runBlocking {
        val (ann, bob, bobToAnn) = friends()
        val id = TablePlay.lobbyWith(ann, TableRules.Kind.Durak, bobToAnn)
        bob.tables.load()
        TablePlay.join(bob, assertNotNull(bob.tables.server.table(id)))
        // Only the host starts the table.
        assertEquals("not_host", assertIs<TableItem.Change.Refused>(TablePlay.start(bob, id)).code)
        TablePlay.start(ann, id)
        val dealt = seen(ann, id)
        assertTrue(dealt.started)
        // Each seat is dealt six cards, and no card is in both hands.
        assertEquals(6, dealt.ownCards(0).size)
        assertEquals(6, seen(bob, id).ownCards(1).size)
        assertTrue(dealt.ownCards(0).none { it in seen(bob, id).ownCards(1) })

        // The seat the game waits on first makes the first move. Either player may hold it, so
        // mover and other are chosen from it.
        val first = assertIs<TableRules.Wait.Seat>(dealt.play(0).wait).seat
        val (mover, other) = if (first == 0) ann to bob else bob to ann
        val before = seen(mover, id)
        // Uses the first legal move the rules give for that seat's view of the game.
        val attack = TableRules.legal(before.play(first), first).first().first
        assertIs<TableItem.Change.Done>(TablePlay.friendMove(mover, before, attack))
        // The same move from the old table is refused, and the other seat now sees it.
        assertEquals("stale", assertIs<TableItem.Change.Refused>(TablePlay.friendMove(mover, before, attack)).code)
        assertEquals(attack, seen(other, id).log.last().a)
    }

    @Test
    fun premiumAnswersTheFreePlan() = runBlocking {
        val (client, _) = account("Аня")
        client.loadPremium()
        val p = assertNotNull(client.premium.value)
        // A new account on the free plan has no active premium at the current time and is not an
        // admin.
        assertFalse(p.active(System.currentTimeMillis()))
        assertFalse(p.admin)
    }

    /** Report a problem: the form and the app log go up and the report is numbered. */
    @Test
    fun aProblemReportWithItsLogIsAcceptedAndNumbered() = runBlocking {
        val (client, _) = account("Аня")
        val device = BugReports.Device("1.0", "windows", "test", "pc", client.creds.serverUrl)
        // appLog packs the device, a state line and the log lines. part() is reached inside the
        // with block over BugReports.
        val log = with(BugReports) { BugReports.appLog(device, "online", listOf("I/Test: started"), true).part() }
        // The trailing callback ignores both of its arguments.
        val r = client.sendBugReport(BugReports.form("Не открывается чат", "", device, true), listOf(log), "pc") { _, _ -> }
        // The report must come back with a positive number and a non-blank label. r is printed if
        // the check fails.
        assertTrue(r.number > 0 && r.label.isNotBlank(), r.toString())
    }
}
