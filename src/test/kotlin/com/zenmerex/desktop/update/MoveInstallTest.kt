/*
 * Tests InstallMove.move, which moves the install and its data to a new root. The fixture fills an
 * old layout from DesktopPaths.placesOf with one file in each place. The move helper fixes every
 * other argument, so each test chooses only the launch result, records the stages reported and
 * notes resumption. The test expects refusals for bad targets and a full clean-up when the launch
 * fails.
 */
package com.zenmerex.desktop.update

import com.zenmerex.desktop.DesktopPaths
import com.zenmerex.desktop.update.InstallMove.Stage
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class MoveInstallTest {
    private val base = Files.createTempDirectory("move").toFile()
    /**
     * Every old place is derived from one data folder under the temp base.
     */
    private val old = DesktopPaths.placesOf(File(base, "Old/Data"))

    init {
        File(old.data, "settings.json").apply { parentFile.mkdirs() }.writeText("{}")
        File(old.node, "node.json").apply { parentFile.mkdirs() }.writeText("node")
        File(old.zenmeRexFolder, "notes.md").apply { parentFile.mkdirs() }.writeText("# заметки")
        File(old.updates, "old.msi").apply { parentFile.mkdirs() }.writeText("msi")
    }

    /** Moves the install to [root]; the checks before the hand-over to the move script, and the clean-up after a failure. */
    private fun move(root: File, launch: (File, List<String>) -> Boolean, say: (Stage) -> Unit = {}, resumed: () -> Unit = {}) = runBlocking {
        // Besides the target root, only the stage, resume and launch callbacks differ between
        // calls; every other argument is fixed.
        InstallMove.move(root, old, null, File(base, "ZenmeRex.exe"), false, { null }, { File(base, "setup.msi") }, {}, resumed, launch, {}, say)
    }

    @Test
    fun aBadFolderIsRefusedAndAFailedMoveLeavesNothingBehind() {
        val said = mutableListOf<Stage>()
        // A target inside the old data folder is refused.
        assertFalse(move(File(old.data, "inside"), { _, _ -> true }, { said += it }))
        File(base, "Full/x.txt").apply { parentFile.mkdirs() }.writeText("x")
        // A target folder that already holds a file is refused.
        assertFalse(move(File(base, "Full"), { _, _ -> true }, { said += it }))
        // A relative path is refused.
        assertFalse(move(File("relative"), { _, _ -> true }, { said += it }))
        // Each of the three refusals reports exactly one Failed stage.
        assertEquals(3, said.filterIsInstance<Stage.Failed>().size)

        var resumed = false
        // When launch returns false, the test expects resumed to run, no new data folder to remain
        // and the old data to be intact.
        assertFalse(move(File(base, "New"), { _, _ -> false }, resumed = { resumed = true }))
        assertTrue(resumed)
        assertFalse(InstallMove.placesFor(File(base, "New")).data.exists())
        assertTrue(File(old.data, "settings.json").isFile)
    }
}
