/*
 * UI tests for AssistantSettingsWindow. Each test opens the window on one AssistantPage and checks
 * that its actions reach the session, the account settings or the machine's files. withAssistant
 * builds a new fixture for every test: a StandInServer, an account, a StandInMachine in a temp
 * folder, a started HappierClient, and one assistant created on that machine. It passes these to
 * the test in a Setup and stops the client afterwards. The helpers waitFor, typeInSheet and
 * sessionUntil poll the UI or the session flow with timeouts, because each write has to travel
 * through the server before the test can see it.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.AssistantMemory
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.auth.SecretKeyFormat
import com.zenmerex.app.core.model.PlanFirst
import com.zenmerex.app.core.model.Subagents
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.StandInMachine
import com.zenmerex.app.core.sync.StandInServer
import com.zenmerex.app.core.voice.DesktopAudioRecorder
import com.zenmerex.app.ui.chat.ChatController
import com.zenmerex.app.ui.chat.ChatEnv
import com.zenmerex.desktop.FilePrefStore
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** An assistant's settings open on the stand-in machine's assistant, page by page. */
@OptIn(ExperimentalTestApi::class)
class AssistantSettingsTest {
    /**
     * Passed to each test: the running client, the assistant as first parsed from the session
     * list, and prefs backed by a file of their own.
     */
    private class Setup(val client: HappierClient, val a: Assistants.Assistant, val prefs: AppPrefs)

    /**
     * The steps run in order: the machine needs the account's secret to connect, and the assistant
     * can only be created once the client sees the machine. The nested use blocks close the
     * machine and then the server when the test ends.
     */
    private fun withAssistant(block: (Setup) -> Unit) = StandInServer("AS-1").use { server ->
        val (creds, secret) = runBlocking { AuthService.createAccount(server.url, "AS-1") }
        val folder = Files.createTempDirectory("machine").toFile()
        StandInMachine(server.url, SecretKeyFormat.format(secret), folder).use { machine ->
            val client = HappierClient(creds, Files.createTempDirectory("client-cache").toFile())
            try {
                val a = runBlocking {
                    client.start()
                    // Blocks for up to 20 s until the client's machine map reports this machine
                    // active.
                    withTimeout(20_000) { client.machines.first { it[machine.id]?.active == true } }
                    val sid = client.createAssistant(machine.id, "Mila", "", "claude", null, null, null, Assistants.MemoryMode.Own) {}
                    // createAssistant returns only an id. This waits until that session appears in
                    // the flow and Assistants.of recognises it as an assistant, then keeps the
                    // parsed value.
                    withTimeout(20_000) { client.sessions.first { s -> s[sid]?.let { Assistants.of(it) } != null } }
                        .getValue(sid).let { Assistants.of(it)!! }
                }
                // The prefs file lives in a temp folder of its own, so no setting carries from one
                // test into another.
                block(Setup(client, a, AppPrefs(FilePrefStore(File(Files.createTempDirectory("prefs").toFile(), "prefs.json")))))
            } finally {
                // Runs even when the test fails, so the client stops before the machine and the
                // server close.
                client.stop()
            }
        }
    }

    /**
     * Polls the semantics tree for up to 15 s until some node has this text, or contains it when
     * substring is true.
     */
    private fun ComposeUiTest.waitFor(text: String, substring: Boolean = false) =
        waitUntil(timeoutMillis = 15_000) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /** Types [text] into the open sheet's field (the window's search field comes first). */
    private fun ComposeUiTest.typeInSheet(text: String) = onAllNodes(hasSetTextAction()).onLast().performTextReplacement(text)

    /** Waits until the live session of [s] passes [ok]. */
    private fun Setup.sessionUntil(ok: (com.zenmerex.app.core.model.SessionInfo) -> Boolean) =
        runBlocking { withTimeout(15_000) { client.sessions.first { m -> m[a.session.id]?.let(ok) == true } } }

    @Test
    fun theContextPageOpensInsideTheSettingsWindow() = withAssistant { s ->
        runComposeUiTest {
            setContent { AssistantSettingsWindow(s.client, s.a, s.prefs, null, startPage = AssistantPage.Expert) {} }
            waitFor("Что знает ассистент")
            onNodeWithText("Что знает ассистент").assertExists()
        }
    }

    /** Items «Имя» and «Роль» of the main page save into the account's settings. */
    @Test
    fun theNameAndRoleGivenOnTheMainPageAreKept() = withAssistant { s ->
        runComposeUiTest {
            setContent { AssistantSettingsWindow(s.client, s.a, s.prefs, null, startPage = AssistantPage.Main) {} }
            waitFor("Имя")
            onNodeWithText("Имя").performClick()
            typeInSheet("Nika")
            onNodeWithText("Сохранить").performClick()
            // Reads the name back through Assistants.of together with accountSettings, since the
            // account settings are where the name is saved; the !! requires account settings to be
            // loaded by then.
            waitUntil(timeoutMillis = 15_000) { Assistants.of(s.client.sessions.value.getValue(s.a.session.id), s.client.accountSettings.value!!)?.name == "Nika" }
            onNodeWithText("Роль").performClick()
            typeInSheet("Секретарь")
            onNodeWithText("Сохранить").performClick()
            waitUntil(timeoutMillis = 15_000) { Assistants.of(s.client.sessions.value.getValue(s.a.session.id), s.client.accountSettings.value!!)?.role == "Секретарь" }
        }
    }

    /** The «Характер» tile opens the character editor; its save rewrites «Кто ты» in CLAUDE.md. */
    @Test
    fun theCharacterTileRewritesWhoTheAssistantIs() = withAssistant { s ->
        runComposeUiTest {
            setContent { AssistantSettingsWindow(s.client, s.a, s.prefs, null, startPage = AssistantPage.Main) {} }
            // Waits until text beginning with «Помогаешь shows, so the page has loaded before the
            // tile is tapped.
            waitFor("«Помогаешь", substring = true)
            onNodeWithText("Характер").performClick()
            typeInSheet("Спокойная и точная.")
            onNodeWithText("Сохранить").performClick()
            // Waiting for «Сохранено.» ensures the save has finished before the file is read
            // below.
            waitFor("Сохранено.", substring = true)
        }
        // Read after the UI test ends; characterOf picks out the character part, so the rest of
        // the file can differ.
        val claude = File(s.a.session.path!!, "CLAUDE.md").readText()
        assertEquals("Спокойная и точная.", Assistants.characterOf(claude))
    }

    /** «Мышление», «Сначала план» and «Помощники» on the model page write the chat's choices. */
    @Test
    fun theModelPageRowsWriteThinkingPlanAndHelpers() = withAssistant { s ->
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val dir = Files.createTempDirectory("chat").toFile()
        val chat = ChatController(ChatEnv(dir, { DesktopAudioRecorder(dir) }, { null }), s.prefs, s.client, s.a.session.id, scope)
        runComposeUiTest {
            setContent { AssistantSettingsWindow(s.client, s.a, s.prefs, chat, startPage = AssistantPage.Model) {} }
            waitFor("Мышление")
            onNodeWithText("Мышление").performClick()
            onNodeWithText("Глубоко").performClick()
            // The test expects «Глубоко» to store reasoning_effort "high" under configOptions in
            // the session metadata.
            s.sessionUntil { getStr(get(get(it.metadata, "configOptions"), "reasoning_effort")) == "high" }
            onNodeWithText("Сначала план").performClick()
            // The test expects plan-first to switch permissionMode to "plan" and also to record
            // PlanFirst.BEFORE in the metadata.
            s.sessionUntil { it.permissionMode == "plan" && it.metadata?.get(PlanFirst.BEFORE) != null }
            onNodeWithText(Subagents.TITLE).performClick()
            s.sessionUntil { Subagents.allowed(it) }
        }
        chat.dispose()
        scope.cancel()
    }

    /** What is said in the chat is counted on the «Память» tile and listed in «Блокнот фактов». */
    @Test
    fun whatIsSaidInTheChatIsInTheNotebook() = withAssistant { s ->
        runBlocking {
            s.client.sendMessage(s.a.session.id, "Мой кот Барсик любит рыбу")
            // Polls every 300 ms for up to 20 s until the memory-v2 count for this assistant's
            // folder on its machine is exactly 1, the one message sent.
            withTimeout(20_000) { while (AssistantMemory.count(s.client, s.a.session.machineId!!, s.a.session.path!!, "memory-v2") != 1) delay(300) }
        }
        runComposeUiTest {
            setContent { AssistantSettingsWindow(s.client, s.a, s.prefs, null, startPage = AssistantPage.Memory) {} }
            waitFor("Блокнот фактов")
            onNodeWithText("Блокнот фактов").performClick()
            waitFor("Мой кот Барсик любит рыбу")
        }
    }

    /** «Правила и дела» reads the machine's memory, and «Уснуть сейчас» puts a night in the chat's log. */
    @Test
    fun rulesAndWorkOpenAndSleepNowIsLogged() = withAssistant { s ->
        runComposeUiTest {
            setContent { AssistantSettingsWindow(s.client, s.a, s.prefs, null, startPage = AssistantPage.Memory) {} }
            waitFor("Правила и дела")
            onNodeWithText("Правила и дела").performClick()
            // A new assistant has nothing stored, so the page shows its empty text.
            waitFor("Пока пусто", substring = true)
        }
        // A second runComposeUiTest gives the sleep page a composition of its own.
        runComposeUiTest {
            setContent { AssistantSettingsWindow(s.client, s.a, s.prefs, null, startPage = AssistantPage.Sleep) {} }
            waitFor("Уснуть сейчас")
            onNodeWithText("Уснуть сейчас").performClick()
            waitFor("«Память 2.0» разобрана", substring = true)
        }
    }
}
