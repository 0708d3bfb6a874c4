/*
 * Drives NewChatLaunchBar end to end against a StandInServer and a StandInMachine. An account is
 * created, a HappierClient connects, the test waits until the machine is active, and the picks in
 * the bar are then made through the UI. A message sent through ChatController starts a session,
 * and the session the client receives must carry those picks. Each test owns its temp directory,
 * coroutine scope and client, and stops the client and cancels the scope in finally, even when an
 * assertion fails.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.text.input.TextFieldValue
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.auth.SecretKeyFormat
import com.zenmerex.app.core.neural.ProviderSelection
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.StandInMachine
import com.zenmerex.app.core.sync.StandInServer
import com.zenmerex.app.core.voice.DesktopAudioRecorder
import com.zenmerex.desktop.FilePrefStore
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** A new chat starts on the computer, in the folder and with the model and thinking depth picked above its empty transcript. */
@OptIn(ExperimentalTestApi::class)
class NewChatLaunchTest {
    @Test
    fun aNewChatStartsOnTheComputerAndFolderPickedAboveIt() {
        val dir = Files.createTempDirectory("launch").toFile()
        val folder = File(dir, "work").also { File(it, "src").mkdirs() }
        // SupervisorJob keeps one failing child of the controller's scope from cancelling the
        // others; the scope is cancelled in finally.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        StandInServer("LAUNCH-1").use { server ->
            val (creds, secret) = runBlocking { AuthService.createAccount(server.url, "LAUNCH-1") }
            StandInMachine(server.url, SecretKeyFormat.format(secret), folder).use { machine ->
                val client = HappierClient(creds, File(dir, "cache"))
                try {
                    client.start()
                    // The bar opens only after the client sees this machine as active, so the
                    // click on "test-pc" right away can find its row. The 20 s timeout fails the
                    // test instead of hanging.
                    runBlocking { withTimeout(20_000) { client.machines.first { it[machine.id]?.active == true } } }
                    val prefs = AppPrefs(FilePrefStore(File(dir, "prefs.json")))
                    val chat = ChatController(ChatEnv(dir, { DesktopAudioRecorder(dir) }, { null }), prefs, client, null, scope)
                    runComposeUiTest {
                        setContent { NewChatLaunchBar(client, chat) }
                        // Each click opens the next step: first the machine, then its folder. The
                        // folder listing arrives from the machine later, so the test waits for
                        // "src" to appear.
                        onNodeWithText("test-pc").performClick()
                        onNodeWithText(folder.path).performClick()
                        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("src").fetchSemanticsNodes().isNotEmpty() }
                        onNodeWithText("src").performClick()
                        // Confirms src itself rather than the folder above it, which the path
                        // assertion below relies on.
                        onNodeWithText("Выбрать эту папку").performClick()
                        // The model list arrives from the machine asynchronously, so "Модель" is
                        // opened only once chat.machineModels is non-empty.
                        waitUntil(timeoutMillis = 15_000) { chat.machineModels.value.isNotEmpty() }
                        onNodeWithText("Модель").performClick()
                        onNodeWithText("По умолчанию").performClick()
                        onNodeWithText("Echo").performClick()
                        onNodeWithText("Авто").assertExists()
                        // Choosing "Глубоко" under "Мышление" is what the session later reports as
                        // effort "high".
                        onNodeWithText("Мышление").performClick()
                        onNodeWithText("Глубоко").performClick()
                    }
                    // Sending after runComposeUiTest has ended still carries the picks, so they
                    // are held by the controller and not by the composition.
                    chat.setText(TextFieldValue("hello"))
                    chat.send()
                    // sessionId stays null until the send creates a session. first waits for the
                    // first non-null id, so the !! cannot fail.
                    val sid = runBlocking { withTimeout(20_000) { chat.sessionId.first { it != null } } }!!
                    val session = client.sessions.value.getValue(sid)
                    assertEquals(machine.id, session.machineId)
                    // The path is folder/src because the test stepped into src before confirming.
                    assertEquals(File(folder, "src").path, session.path)
                    assertEquals("echo", session.currentModelId)
                    assertEquals("high", session.effort)
                } finally {
                    client.stop()
                    scope.cancel()
                }
            }
        }
    }

    /** A model service the computer runs is picked in the model sheet (its key given there) and bound to the new chat. */
    @Test
    fun aModelServicePickedInTheSheetIsBoundToTheNewChat() {
        val dir = Files.createTempDirectory("launch").toFile()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        StandInServer("LAUNCH-2").use { server ->
            val (creds, secret) = runBlocking { AuthService.createAccount(server.url, "LAUNCH-2") }
            // This machine gets a fresh home directory; the test needs only its model service, not
            // a folder pick.
            StandInMachine(server.url, SecretKeyFormat.format(secret), File(dir, "home").also { it.mkdirs() }).use { machine ->
                val client = HappierClient(creds, File(dir, "cache"))
                try {
                    client.start()
                    runBlocking { withTimeout(20_000) { client.machines.first { it[machine.id]?.active == true } } }
                    val chat = ChatController(ChatEnv(dir, { DesktopAudioRecorder(dir) }, { null }), AppPrefs(FilePrefStore(File(dir, "prefs.json"))), client, null, scope)
                    runComposeUiTest {
                        setContent { NewChatLaunchBar(client, chat) }
                        onNodeWithText("test-pc").performClick()
                        onNodeWithText("Модель").performClick()
                        // "Сервис моделей" shows only after the sheet has loaded what the machine
                        // offers, hence the wait.
                        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("Сервис моделей").fetchSemanticsNodes().isNotEmpty() }
                        onNodeWithText("Сервис моделей").performClick()
                        onNodeWithText("Echo").performClick()
                        // The key field is the last text-input node on screen, so onLast picks it
                        // over any earlier field.
                        onAllNodes(hasSetTextAction()).onLast().performTextInput("echo-key")
                        onNodeWithText("Подключить").performClick()
                        // Waits until chat.launch holds a provider, the sign that "Подключить"
                        // took effect, before the message is sent.
                        waitUntil(timeoutMillis = 15_000) { chat.launch.value.provider != null }
                    }
                    chat.setText(TextFieldValue("hello"))
                    chat.send()
                    val sid = runBlocking { withTimeout(20_000) { chat.sessionId.first { it != null } } }!!
                    // The provider binding is read from session metadata, which may arrive after
                    // the session itself. The test therefore waits on the sessions flow until
                    // ProviderSelection.from finds a selection there.
                    val bound = runBlocking { withTimeout(20_000) { client.sessions.first { ProviderSelection.from(it[sid]?.metadata?.get(ProviderSelection.METADATA_KEY)) != null } } }
                    // bound is the sessions map from the moment the selection appeared, so
                    // getValue(sid) cannot throw.
                    assertEquals("standin/echo", ProviderSelection.from(bound.getValue(sid).metadata?.get(ProviderSelection.METADATA_KEY))?.key)
                } finally {
                    client.stop()
                    scope.cancel()
                }
            }
        }
    }
}
