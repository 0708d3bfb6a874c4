/*
 * Builds a FloatingAssistantState over a real client, chat registry and file-backed prefs in a
 * temp folder, all signed in to a StandInServer account. It asks for settings and renders
 * FloatingAssistantContent in a Compose UI test. The presence sheet must be on screen, and
 * clicking the Pill layout's title must store PresenceLayout.Pill in the app prefs. The scope is
 * cancelled at the end so its coroutines do not outlive the test.
 */
package com.zenmerex.desktop

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.PresenceLayout
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.StandInServer
import com.zenmerex.app.core.voice.DesktopAudioRecorder
import com.zenmerex.app.ui.chat.ChatEnv
import com.zenmerex.app.ui.chat.ChatRegistry
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

/** «Настройки помощника» in the face's menu opens «Помощник на экране»; a choice there is kept. */
@OptIn(ExperimentalTestApi::class)
class PresenceSheetTest {
    @Test
    fun theFaceMenusSettingsOpenThePresenceSheet() = StandInServer("PS-1").use { server ->
        val (creds, _) = runBlocking { AuthService.createAccount(server.url, "PS-1") }
        val dir = Files.createTempDirectory("presence").toFile()
        val client = HappierClient(creds, dir)
        val prefs = AppPrefs(FilePrefStore(File(dir, "prefs.json")))
        // SupervisorJob keeps one failing child coroutine from cancelling the others in this
        // scope.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val registry = ChatRegistry(ChatEnv(dir, { DesktopAudioRecorder(dir) }, { null }), prefs, client, scope)
        val state = FloatingAssistantState(client, registry, DesktopPrefs(FilePrefStore(File(dir, "desktop.json"))), "acc", appPrefs = prefs)
        // With settingsAsked set before the content is composed, the test expects the sheet on the
        // first frame.
        state.settingsAsked = true
        runComposeUiTest {
            // Every callback is a no-op; only state and prefs matter for this check.
            setContent { FloatingAssistantContent(state, prefs, { _, _ -> }, {}, {}, {}, { _, _ -> }, {}, {}) }
            onNodeWithText("Помощник на экране").assertExists()
            onNodeWithText(PresenceLayout.Pill.title).performClick()
        }
        // Read after runComposeUiTest has returned, so the click has been applied.
        assertEquals(PresenceLayout.Pill, prefs.presenceLayout())
        scope.cancel()
    }
}
