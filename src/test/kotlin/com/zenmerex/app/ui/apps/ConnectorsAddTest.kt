/*
 * Drives ConnectorsScreen with a HappierClient signed in to a StandInServer. The test opens the
 * add form, fills the name and the command line, submits, and waits for the label that marks a
 * connector shared with all chats. It then reads mcpCatalog to check that exactly one connector
 * was stored. Its command must be only "node", the first word of the typed command line.
 */
package com.zenmerex.app.ui.apps

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.StandInServer
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

/** A connector added by hand in the Connectors app is shared with every chat. */
@OptIn(ExperimentalTestApi::class)
class ConnectorsAddTest {
    @Test
    fun aConnectorAddedByHandIsListedUnderTheComputers() = StandInServer("CN-1").use { server ->
        val (creds, _) = runBlocking { AuthService.createAccount(server.url, "CN-1") }
        val client = HappierClient(creds, Files.createTempDirectory("client").toFile())
        runComposeUiTest {
            setContent { ConnectorsScreen(client) {} }
            onNodeWithText("Добавить").performClick()
            // The first field takes the name and the second the command line.
            val fields = onAllNodes(hasSetTextAction())
            fields[0].performTextInput("files")
            fields[1].performTextInput("node files-server.js")
            // Two nodes now read «Добавить»; the form's submit button is the last, and the first
            // is the one that opened the form.
            onAllNodesWithText("Добавить").onLast().performClick()
            // Saving is asynchronous; this polls for up to 10 s until the shared label appears,
            // which happens only after the connector is listed.
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Во всех чатах ZenmeRex").fetchSemanticsNodes().isNotEmpty() }
        }
        val c = client.mcpCatalog().single()
        assertEquals("files" to "node", c.name to c.command)
    }
}
