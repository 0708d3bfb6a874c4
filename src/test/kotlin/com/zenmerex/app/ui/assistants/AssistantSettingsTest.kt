package com.zenmerex.app.ui.assistants

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.auth.SecretKeyFormat
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.StandInMachine
import com.zenmerex.app.core.sync.StandInServer
import com.zenmerex.desktop.FilePrefStore
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** Job 63: an assistant's settings open on the stand-in machine's assistant, page by page. */
@OptIn(ExperimentalTestApi::class)
class AssistantSettingsTest {
    @Test
    fun theContextPageOpensInsideTheSettingsWindow() = StandInServer("AS-1").use { server ->
        val (creds, secret) = runBlocking { AuthService.createAccount(server.url, "AS-1") }
        val folder = Files.createTempDirectory("machine").toFile()
        StandInMachine(server.url, SecretKeyFormat.format(secret), folder).use { machine ->
            val client = HappierClient(creds, Files.createTempDirectory("client-cache").toFile())
            try {
                val a = runBlocking {
                    client.start()
                    withTimeout(20_000) { client.machines.first { it[machine.id]?.active == true } }
                    val sid = client.createAssistant(machine.id, "Mila", "", "claude", null, null, null, Assistants.MemoryMode.Own) {}
                    withTimeout(20_000) { client.sessions.first { s -> s[sid]?.let { Assistants.of(it) } != null } }
                        .getValue(sid).let { Assistants.of(it)!! }
                }
                val prefs = AppPrefs(FilePrefStore(File(Files.createTempDirectory("prefs").toFile(), "prefs.json")))
                runComposeUiTest {
                    setContent { AssistantSettingsWindow(client, a, prefs, null, startPage = AssistantPage.Expert) {} }
                    waitUntil(timeoutMillis = 10_000) { onAllNodes(androidx.compose.ui.test.hasText("Что знает ассистент")).fetchSemanticsNodes().isNotEmpty() }
                    onNodeWithText("Что знает ассистент").assertExists()
                }
            } finally {
                client.stop()
            }
        }
    }
}
