/*
 * Covers FloatingCloudLibrary's commands. Each command runs for an identity made of an account and
 * a machine path. It edits that identity's entries and config, and reports changed, an error text
 * or a collection. Entries are normalised on save. A library opened on a SealedFile stores a
 * Document keyed first by account, then by identity. The tests read the sealed file back directly,
 * and check that bad input, no-op edits and unreadable files leave things as they were.
 */
package com.zenmerex.desktop

import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.desktop.FloatingCloudLibrary.Command
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.decodeFromString

class AssistantCloudsTest {
    /**
     * ann and bob share an account but differ in machine path, so each must keep clouds of its
     * own.
     */
    private val ann = FloatingCloudIdentity("acc-1", "machine/ann")
    private val bob = FloatingCloudIdentity("acc-1", "machine/bob")
    private fun file() = File(Files.createTempDirectory("clouds").toFile(), "clouds.bin")
    /**
     * The theme is padded with spaces, and the stored entry shows it trimmed to «Шутки».
     */
    private fun joke(text: String, id: String = "joke-1") = FloatingCloudEntry(id, FloatingCloudKind.Joke, " Шутки ", text)

    @Test
    fun anAssistantsOwnCloudsAndTimingAreKeptInItsFileApartFromOtherAssistants() = runBlocking {
        val file = file()
        val clouds = FloatingCloudLibrary.open(file).commands
        // The double space and the newline in the text collapse to single spaces when stored, as
        // the expected entry below shows.
        assertTrue(clouds.execute(ann, Command.Upsert(joke("Программист  заходит\nв бар."))).changed)
        assertTrue(clouds.execute(ann, Command.Configure(FloatingCloudConfig(theme = "Шутки", minutes = 60, seconds = 8))).changed)
        // Deleting this built-in entry leaves the stored list as the defaults minus their final
        // item, followed by the new joke.
        assertTrue(clouds.execute(ann, Command.Delete("builtin-octopus")).changed)

        val kept = HJson.decodeFromString<FloatingCloudLibrary.Document>(SealedFile(file).read()!!.decodeToString())
        val mine = kept.accounts.getValue("acc-1").getValue("machine/ann")
        assertEquals(FloatingCloudConfig(theme = "Шутки", minutes = 60, seconds = 8), mine.config)
        assertEquals(FloatingCloudLibrary.defaults.dropLast(1) + FloatingCloudEntry("joke-1", FloatingCloudKind.Joke, "Шутки", "Программист заходит в бар."), mine.entries)
        // bob has run no edits, so List gives him the plain defaults, untouched by ann's changes.
        assertEquals(FloatingCloudLibrary.defaults, assertNotNull(clouds.execute(bob, Command.List).collection).entries)
    }

    @Test
    fun aBadCloudIsRefusedAnUnchangedOneWritesNothingAndAnUnreadableFileIsLeftAlone() = runBlocking {
        val clouds = FloatingCloudLibrary.memory().commands
        // Three sentences exceed the two allowed, so the upsert is refused with a message instead
        // of a change.
        assertEquals("Оставьте не больше двух предложений.", clouds.execute(ann, Command.Upsert(joke("Раз. Два. Три."))).error)
        assertEquals("Неверный идентификатор записи.", clouds.execute(ann, Command.Upsert(joke("Ок.", id = "-bad"))).error)
        // 5 minutes is below the 30-minute floor that the message states.
        assertEquals("Выберите интервал от 30 минут до 4 часов.", clouds.execute(ann, Command.Configure(FloatingCloudConfig(minutes = 5))).error)
        assertTrue(clouds.execute(ann, Command.Upsert(joke("Ок."))).changed)
        // The surrounding spaces trim away to the same «Ок.», so the second upsert reports no
        // change.
        assertFalse(clouds.execute(ann, Command.Upsert(joke(" Ок. "))).changed)

        // A sealed file whose content is not JSON makes the whole library unreadable.
        val broken = file().apply { SealedFile(this).write("не JSON".toByteArray()) }
        val before = broken.readBytes()
        val library = FloatingCloudLibrary.open(broken)
        assertNotNull(library.commands.execute(ann, Command.List).error)
        assertNotNull(library.commands.execute(ann, Command.Upsert(joke("Ок."))).error)
        // Neither the failed List nor the failed Upsert alters a single byte of the file.
        assertContentEquals(before, broken.readBytes())
    }
}
