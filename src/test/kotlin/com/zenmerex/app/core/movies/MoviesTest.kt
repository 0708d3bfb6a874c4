/*
 * Checks the movie shelf against a StandInServer built with two account codes, one for each test
 * that creates an account. The catalog test drives MovieCatalogSource directly from an in-memory
 * channel map, whose metadata is signed with a freshly generated Ed25519 key. The other two tests
 * go through HappierClient, whose movies store loads, imports and syncs film cards. Every client
 * is recorded in clients so that the per-class teardown can stop them all before it closes the
 * shared server.
 */
package com.zenmerex.app.core.movies

import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.plans.PlanType
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.StandInServer
import java.io.File
import java.nio.file.Files
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MoviesTest {
    private val server = StandInServer("F-0", "F-1")
    private val clients = mutableListOf<HappierClient>()

    @AfterAll
    fun stop() {
        // Clients are stopped first and the server is closed last, after every client built on it.
        clients.forEach { it.stop() }
        server.close()
    }

    /**
     * Each client gets its own fresh temporary folder, so the tests share no state on disk. Adding
     * the client here is how stop() reaches it.
     */
    private fun client(creds: com.zenmerex.app.core.auth.Credentials) =
        HappierClient(creds, Files.createTempDirectory("movies").toFile()).also { clients += it }

    @Test
    fun aBrokenCatalogFileOnDiskIsFetchedAgainFromTheChannel() = runBlocking {
        val secret = Random.nextBytes(32)
        val films = """{"schema":1,"films":[{"t":"Солярис","y":1972}]}""".toByteArray()
        // The digest is written as lowercase hex, two digits per byte, and is placed as the sha256
        // field of the metadata below.
        val sha = Crypto.sha256(films).joinToString("") { "%02x".format(it) }
        // The metadata names the films file and gives its byte length and digest. The signature is
        // made over these exact bytes and is checked with publicKey.
        val meta = """{"version":"7","file":"films-20261201.json","bytes":${films.size},"sha256":"$sha"}""".toByteArray()
        val channel = mapOf(
            "u/catalog/catalog.json" to meta,
            "u/catalog/catalog.json.sig" to B64.enc(Crypto.ed25519Sign(secret, meta)).toByteArray(),
            "u/catalog/films-20261201.json" to films,
        )
        val dir = Files.createTempDirectory("catalog").toFile()
        // Each call builds a new source over the same folder, so the second load starts from
        // whatever the first one left on disk.
        fun source() = MovieCatalogSource(dir, "u", { channel.getValue(it) }, publicKey = B64.enc(Crypto.ed25519PublicKey(secret)))
        source().load()
        // This overwrites the stored copy with broken JSON. The next load must notice it and fetch
        // the file from the channel again instead of failing.
        File(dir, "films.json").writeText("{")
        assertEquals(listOf("Солярис"), source().load().films.map { it.title })
    }

    @Test
    fun aWatchedListNoteInPlansMovesOntoTheShelfOnceAndShowsOnAnotherDevice() = runBlocking {
        val (creds, secret) = AuthService.createAccount(server.url, "F-0")
        val phone = client(creds)
        // Three of the four lines name films in the forms that are parsed: a numbered line with
        // original title, year and a dash note; a line led by a day.month.year date; and a dash
        // bullet with original title, year, director and cast. The last line is plain text.
        phone.plans.save(PlanItem.made(PlanType.Note, "Фильмы, которые посмотрел", text = """
            1. «Дюна» (Dune, 2021) — пересмотреть в кино
            01.03.2026 — «Солярис» (1972)
            - Матрица (The Matrix, 1999; Вачовски; Киану Ривз)
            просто строка
        """.trimIndent()))
        phone.movies.load()
        val plans = phone.plans.items.value.values.map { it.item }
        // The first count is the three new films. Calling moveFromPlans again with the same items
        // returns null, so the note's films move only once.
        assertEquals(MovieImport.Result(3, 0, 0), phone.movies.moveFromPlans(plans))
        assertNull(phone.movies.moveFromPlans(plans))

        // Logging in with the account secret on a fresh folder shows that the shelf really came
        // from the server.
        val laptop = client(AuthService.loginWithSecret(server.url, secret))
        laptop.movies.load()
        val shelf = laptop.movies.items.value.values.map { it.item }.associateBy { it.title }
        assertEquals(setOf("Дюна", "Солярис", "Матрица"), shelf.keys)
        assertEquals("пересмотреть в кино", shelf.getValue("Дюна").note)
        // The leading day.month.year date is stored as an ISO year-month-day string in watched.
        assertEquals(1972 to "2026-03-01", shelf.getValue("Солярис").let { it.year to it.watched })
        assertEquals(listOf("The Matrix", "Вачовски", "Киану Ривз"), shelf.getValue("Матрица").let { listOf(it.original, it.director, it.cast) })
    }

    @Test
    fun findingAFilmAgainFillsItsCardAndMarksItSeenInsteadOfAddingADouble() = runBlocking {
        val phone = client(AuthService.createAccount(server.url, "F-1").first)
        phone.movies.load()
        phone.movies.import(listOf(FoundMovie("Дюна", year = 2021, status = MovieStatus.Want)))
        // Matching ignores letter case and uses the same year, so "ДЮНА" of 2021 fills the
        // existing card (second count 1) and turns Want into Watched.
        assertEquals(MovieImport.Result(0, 1, 0), phone.movies.import(listOf(FoundMovie("ДЮНА", "Dune", 2021, rating = 8))))
        val film = phone.movies.items.value.values.single().item
        assertEquals(Triple("Dune", 8, MovieStatus.Watched), Triple(film.original, film.rating, film.status))
        // A remake of another year is another film.
        assertEquals(MovieImport.Result(1, 0, 0), phone.movies.import(listOf(FoundMovie("Дюна", year = 1984))))
    }
}
