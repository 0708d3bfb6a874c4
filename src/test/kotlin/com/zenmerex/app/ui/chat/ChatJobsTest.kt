/*
 * Integration tests of chat features, run through ChatController, Dictator, ChatFind, the composer
 * and ChatScreen against one StandInServer. The PER_CLASS lifecycle lets the server and one
 * coroutine scope live across all tests until stop closes them. Each test signs in with its own
 * invite, so accounts and sessions never mix. Tests that need a machine start a StandInMachine
 * with a started HappierClient and wait until the client sees it active. The small helpers create
 * temp folders, prefs and a ChatEnv anew on every call.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.text.input.TextFieldValue
import com.sun.net.httpserver.HttpServer
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.contracts.AccountRef
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.auth.SecretKeyFormat
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.ChatExport
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.sync.ChatFind
import com.zenmerex.app.core.sync.ChatFindSource
import com.zenmerex.app.core.sync.Delivery
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.StandInMachine
import com.zenmerex.app.core.sync.StandInServer
import com.zenmerex.app.core.voice.DesktopAudioPlayer
import com.zenmerex.app.core.voice.DesktopAudioRecorder
import com.zenmerex.app.core.voice.Speaker
import com.zenmerex.app.core.voice.SpeechNodeFinder
import com.zenmerex.app.notify.ForegroundChat
import com.zenmerex.app.ui.files.FileContext
import com.zenmerex.app.ui.shell.LocalWindowOnScreen
import com.zenmerex.desktop.DesktopContainer
import com.zenmerex.desktop.FilePrefStore
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance

/** The chat jobs through the chat's own classes, against the stand-in server. */
@OptIn(ExperimentalTestApi::class)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ChatJobsTest {
    /**
     * Lists every invite the tests sign in with, one for each test.
     */
    private val server = StandInServer("CHAT-1", "CHAT-2", "CHAT-3", "CHAT-4", "CHAT-5", "CHAT-6", "CHAT-7", "CHAT-8", "CHAT-9")
    /**
     * With SupervisorJob, one child that fails does not cancel the other tests' jobs in this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Runs once after all tests because of PER_CLASS; cancelling the scope stops every controller
     * job started in it.
     */
    @AfterAll
    fun stop() {
        scope.cancel()
        server.close()
    }

    /**
     * Each call makes a new temp folder, so every client cache, prefs file and recorder gets its
     * own.
     */
    private fun dir() = Files.createTempDirectory("chat").toFile()

    private fun prefs() = AppPrefs(FilePrefStore(java.io.File(dir(), "prefs.json")))

    /**
     * The recorder is built by a factory in a folder of its own; the third factory returns null.
     */
    private fun env() = ChatEnv(dir(), { DesktopAudioRecorder(dir()) }, { null })

    /**
     * refreshAll loads the new account's state once; this client is never started.
     */
    private suspend fun signedIn(invite: String): HappierClient {
        val (creds, _) = AuthService.createAccount(server.url, invite)
        return HappierClient(creds, dir()).also { it.refreshAll() }
    }

    /** What is typed in the chat goes to the agent's queue and leaves the composer. */
    @Test
    fun aMessageTypedInTheChatReachesTheAgent() = runBlocking {
        val client = signedIn("CHAT-1")
        val sid = client.createSession("chat-43", jsonOf("name" to "Work")).id
        val chat = ChatController(env(), prefs(), client, sid, scope)
        chat.setText(TextFieldValue("Собери проект и прогони тесты"))
        chat.send()
        // pending is the session's queue as a flow; this waits up to 15 s until it holds
        // something.
        val queued = withTimeout(15_000) { client.pending(sid).first { it.isNotEmpty() } }
        assertEquals("Собери проект и прогони тесты", queued.single().text)
        // send clears the composer at once, before delivery finishes.
        assertEquals("", chat.text.value.text)
        // outgoing empties once the message has left the controller.
        withTimeout(15_000) { chat.outgoing.first { it.isEmpty() } }
        chat.dispose()
    }

    /** Find in chat finds a message in the history, and the export carries the chat. */
    @Test
    fun findInChatAndExport() = runBlocking {
        val client = signedIn("CHAT-2")
        val session = client.createSession("chat-56", jsonOf("name" to "Shop"))
        for (text in listOf("купить хлеб", "позвонить маме", "купить молоко")) client.sendMessage(session.id, text)
        val find = ChatFind(scope, source = ChatFindSource(client, session.id))
        // The search runs asynchronously; the state is taken only when it is done and belongs to
        // this query, so an earlier state is never read.
        find.query("молоко")
        val hits = withTimeout(15_000) { find.state.first { it.done && it.query == "молоко" } }.hits
        // Only «купить молоко» contains «молоко», so there is one hit.
        assertEquals(1, hits.size)
        find.close()
        val (rows, whole) = client.exportRows(session.id)
        // whole must be true for this three-message chat.
        assertTrue(whole)
        val md = exportChatMarkdown(
            rows, client, client.sessions.value.getValue(session.id), AccountRef.fromCredentials(client.creds),
            FileContext(null, session.id, null, null), AgentKind.Claude, ChatExport.Options(),
        )
        assertTrue("купить хлеб" in md && "позвонить маме" in md && "купить молоко" in md, md)
    }

    /** Dictation records from the microphone, has it heard, and sends the words. */
    @Test
    fun dictationPutsTheHeardWordsIntoTheChat() = runBlocking {
        TestMicrophone.use()
        var heardBytes = 0
        // A local HTTP server on a free port (0) plays the speech-to-text service. It records the
        // size of the uploaded audio and answers with fixed text.
        val stt = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/audio/transcriptions") { ex ->
                val body = ex.requestBody.readBytes()
                heardBytes = body.size
                // A take shorter than the tone fed to the microphone is not a recording of it.
                val answer = if (body.size > 32_000) """{"text":"покажи статус сборки"}""" else """{"text":""}"""
                // The length is the byte count of the UTF-8 answer, not its character count; for
                // Cyrillic text the two differ.
                ex.sendResponseHeaders(200, answer.toByteArray().size.toLong())
                ex.responseBody.use { it.write(answer.toByteArray()) }
            }
            start()
        }
        try {
            val client = signedIn("CHAT-3")
            // Dictation is pointed at the local server through sttBaseUrl in the prefs.
            val prefs = prefs().apply { sttBaseUrl = "http://127.0.0.1:${stt.address.port}" }
            var sent = ""
            // The dictator sees the composer only through DictationDraft; this one keeps the text
            // in a field and records what send had at that moment.
            val draft = object : DictationDraft {
                override var value = TextFieldValue("")
                override fun put(v: TextFieldValue) { value = v }
                override val key = "test"
                override fun send() { sent = value.text }
                override fun say(message: String) = Unit
            }
            val dictator = Dictator(DesktopAudioRecorder(dir()), prefs, client, scope, draft, SpeechNodeFinder(client))
            // The tone is queued on TestMicrophone before startDictation.
            TestMicrophone.feed(TestMicrophone.tone(1_500))
            dictator.startDictation()
            assertTrue(dictator.state.value is Dictation.Recording)
            // After 1.8 s of recording, some level must exceed 0.2, which shows the meter picked
            // up the tone.
            delay(1_800)
            assertTrue(dictator.levels.value.any { it > 0.2f })
            // With send = true, the heard text is put into the draft and the draft's send is
            // called.
            dictator.finishDictation(send = true)
            withTimeout(15_000) { dictator.state.first { it is Dictation.Idle } }
            // More than 32,000 bytes reached the server, so it gave the non-empty answer.
            assertTrue(heardBytes > 32_000)
            assertEquals("покажи статус сборки", sent)
        } finally {
            stt.stop(0)
        }
    }

    /** A reply read aloud goes to the chat's computer; the stand-in has no speech server, and the chat says so. */
    @Test
    fun aReplyReadAloudGoesToTheChatsComputer() = runBlocking {
        val (creds, secret) = AuthService.createAccount(server.url, "CHAT-4")
        StandInMachine(server.url, SecretKeyFormat.format(secret), dir()).use { machine ->
            val client = HappierClient(creds, dir())
            try {
                client.start()
                withTimeout(20_000) { client.machines.first { it[machine.id]?.active == true } }
                val sid = client.createAssistant(machine.id, "Mila", "", "claude", null, null, null, Assistants.MemoryMode.Own) {}
                withTimeout(20_000) { client.sessions.first { it[sid] != null } }
                val chat = ChatController(ChatEnv(dir(), { DesktopAudioRecorder(dir()) }, { null }, Speaker(::DesktopAudioPlayer, scope)), prefs(), client, sid, scope)
                // UNDISPATCHED starts collecting notices before speak runs, so a notice sent right
                // away is not missed; it waits for the one naming test-pc.
                val notice = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(20_000) { chat.notices.first { "test-pc" in it } } }
                chat.speak(ChatItem.AgentText("reply-1", "Готово, тесты прошли.", false))
                // The notice must also contain «не озвучивает»; the second await returns the same
                // string and serves as the failure message.
                assertTrue("не озвучивает" in notice.await(), notice.await())
                chat.dispose()
            } finally {
                client.stop()
            }
        }
    }

    /** On the desktop Enter in the composer sends the draft, as the shortcut reference says. */
    @Test
    fun enterSendsOnTheDesktop() {
        val client = runBlocking { signedIn("CHAT-5") }
        val sid = runBlocking { client.createSession("chat-16", jsonOf("name" to "Keys")).id }
        // Prefs come from a headless DesktopContainer, so enterToSend has the desktop's value.
        val prefs = DesktopContainer(dir(), headless = true).prefs
        val chat = ChatController(env(), prefs, client, sid, scope)
        runComposeUiTest {
            setContent { Composer(chat, busy = false, pendingCount = 0, enterToSend = prefs.enterToSend, onAttach = {}, onMic = {}, onOpenQueue = {}) }
            onNode(hasSetTextAction()).performTextInput("ship it")
            onNode(hasSetTextAction()).performKeyInput { pressKey(Key.Enter) }
        }
        // Checked after the UI test: Enter must have queued exactly the typed text.
        assertEquals("ship it", runBlocking { withTimeout(15_000) { client.pending(sid).first { it.isNotEmpty() } } }.single().text)
        chat.dispose()
    }

    /** A file sent to a stopped chat starts it again first, so the file reaches its folder. */
    @Test
    fun aStoppedChatResumesForAFileSentToIt() = runBlocking {
        val (creds, secret) = AuthService.createAccount(server.url, "CHAT-6")
        StandInMachine(server.url, SecretKeyFormat.format(secret), dir()).use { machine ->
            val client = HappierClient(creds, dir())
            try {
                client.start()
                withTimeout(20_000) { client.machines.first { it[machine.id]?.active == true } }
                // The session works in the machine's own folder, so the file it receives can be
                // found by walking machine.folder.
                val sid = client.spawnSession(HappierClient.SpawnRequest(machine.id, machine.folder.path, "claude", null, null, "default", null))
                client.stopSession(sid)
                // Waits until the session shows as inactive, so the send below meets a stopped
                // chat.
                withTimeout(20_000) { client.sessions.first { it[sid]?.active == false } }
                val chat = ChatController(env(), prefs(), client, sid, scope)
                val note = java.io.File(dir(), "note.txt").apply { writeText("plan") }
                // The 4 is the byte size of "plan".
                chat.setAttachments(listOf(AttachmentDraft("a1", note, "note.txt", "text/plain", 4)))
                chat.setText(TextFieldValue("read the note"))
                chat.send()
                // Polls every 200 ms for up to 30 s until a note.txt appears anywhere under the
                // machine folder.
                withTimeout(30_000) { while (machine.folder.walk().none { it.name == "note.txt" }) delay(200) }
                // The session must be active again after the send.
                assertTrue(client.sessions.value.getValue(sid).active)
                chat.dispose()
            } finally {
                client.stop()
            }
        }
    }

    /** The queue counter under the composer opens what waits for delivery. */
    @Test
    fun theQueueCounterOpensTheWaitingMessages() {
        val client = runBlocking { signedIn("CHAT-7") }
        val sid = runBlocking { client.createSession("chat-43q", jsonOf("name" to "Queue")).id }
        // Two messages are queued before the screen opens, so the counter starts at 2.
        runBlocking { for (text in listOf("первое", "второе")) client.enqueue(sid, text, Delivery.Queue) }
        val chat = ChatController(env(), prefs(), client, sid, scope)
        runComposeUiTest {
            setContent { ChatScreen(client, chat, prefs()) }
            // The counter is found by its content description, which carries the count.
            waitUntil(timeoutMillis = 15_000) { onAllNodes(hasContentDescription("В очереди: 2")).fetchSemanticsNodes().isNotEmpty() }
            onNode(hasContentDescription("В очереди: 2")).performClick()
            // The opened list repeats the count in its title and must show the second message.
            onNodeWithText("В очереди · 2").assertExists()
            onNodeWithText("второе").assertExists()
        }
        chat.dispose()
    }

    /** Scheduled messages show under the chat with their time; «Отправить сейчас» sends one at once, «Удалить» the other never. */
    @Test
    fun scheduledMessagesShowAndActFromTheChat() {
        val client = runBlocking { signedIn("CHAT-9") }
        val sid = runBlocking { client.createSession("chat-43s", jsonOf("name" to "Later")).id }
        // One hour ahead, so neither message goes out by itself during the test.
        val at = System.currentTimeMillis() + 3_600_000L
        runBlocking { for (text in listOf("утром", "вечером")) client.schedule(sid, text, at, null, emptyMap(), text) }
        val chat = ChatController(env(), prefs(), client, sid, scope)
        val actions = hasContentDescription("Действия с запланированным")
        // Counts the rows containing «Отправится», that is, the scheduled messages still shown.
        fun ComposeUiTest.shown() = onAllNodesWithText("Отправится", substring = true).fetchSemanticsNodes().size
        runComposeUiTest {
            setContent { ChatScreen(client, chat, prefs()) }
            waitUntil(timeoutMillis = 15_000) { shown() == 2 }
            onAllNodes(actions)[0].performClick()
            onNodeWithText("Отправить сейчас").performClick()
            // Sending one now moves it into pending and takes it off the list of shown rows.
            waitUntil(timeoutMillis = 15_000) { shown() == 1 && client.pending(sid).value.size == 1 }
            onNode(actions).performClick()
            // «Удалить» is tapped twice: once in the menu, then again to confirm.
            onNodeWithText("Удалить").performClick()
            onNodeWithText("Удалить").performClick()
            waitUntil(timeoutMillis = 15_000) { shown() == 0 }
        }
        val sent = client.pending(sid).value.single().localId
        // The other entry stays in scheduled with status "cancelled" rather than disappearing; the
        // pending message's localId tells the two apart.
        assertEquals("cancelled", client.scheduled(sid).value.single { it.localId != sent }.status)
        chat.dispose()
    }

    /** A chat read in its own window counts as on screen, though the main window is not in front. */
    @Test
    fun aChatInItsOwnWindowIsOnScreen() {
        val client = runBlocking { signedIn("CHAT-8") }
        val sid = runBlocking { client.createSession("chat-17", jsonOf("name" to "Window")).id }
        val chat = ChatController(env(), prefs(), client, sid, scope)
        // ForegroundChat.visibility is global; it is saved here and restored in finally, so later
        // tests see the original.
        val mainInFront = ForegroundChat.visibility
        // The main window reports not being in front, so only LocalWindowOnScreen can make the
        // chat count as on screen.
        ForegroundChat.visibility = { false }
        try {
            runComposeUiTest {
                setContent { CompositionLocalProvider(LocalWindowOnScreen provides { true }) { ChatScreen(client, chat, prefs()) } }
                waitUntil(timeoutMillis = 15_000) { ForegroundChat.isOnScreen(sid) }
            }
        } finally {
            ForegroundChat.visibility = mainInFront
            chat.dispose()
        }
    }
}
