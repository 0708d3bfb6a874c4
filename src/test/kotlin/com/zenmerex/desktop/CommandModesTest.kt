/*
 * Checks that NodeServiceTask.install, run against an empty temp folder instead of an installed
 * copy, fails with an IllegalStateException whose message is NEEDS_ADMIN.
 */
package com.zenmerex.desktop

import com.zenmerex.desktop.node.NodeServiceTask
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

/** The node-service admin commands are Windows-only (Task Scheduler, PowerShell). */
class CommandModesTest {

    @Test
    fun installingTheNodeServiceOffAnInstalledWindowsCopySaysWhatItNeeds() {
        val dir = Files.createTempDirectory("zenmerex-node").toFile()
        val e = assertFailsWith<IllegalStateException> { NodeServiceTask.install(dir) }
        assertEquals(NodeServiceTask.NEEDS_ADMIN, e.message)
    }
}
