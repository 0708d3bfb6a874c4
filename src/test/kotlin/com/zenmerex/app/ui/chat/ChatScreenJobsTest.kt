/*
 * Tests ChatScreen, LiveTalks and AppShell in one assistant's chat on a StandInMachine. Under
 * PER_CLASS, the fields build a single fixture in declaration order: temp folder, scope, server,
 * account keys, machine, started client, prefs, and last the assistant session, created once the
 * machine is active. Each test makes its own ChatController through chat(), and stop takes the
 * fixture down in reverse order.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.text.input.TextFieldValue
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.auth.SecretKeyFormat
import com.zenmerex.app.core.games.GameKind
import com.zenmerex.app.core.games.GamePlay
import com.zenmerex.app.core.games.GamePlayer
import com.zenmerex.app.core.games.Side
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.StandInMachine
import com.zenmerex.app.core.sync.StandInServer
import com.zenmerex.app.core.voice.DesktopAudioRecorder
import com.zenmerex.app.core.voice.DesktopTalkAudio
import com.zenmerex.app.notify.ForegroundChat
import com.zenmerex.app.ui.LocalWindowClass
import com.zenmerex.app.ui.WindowClass
import com.zenmerex.app.ui.WindowWidth
import com.zenmerex.app.ui.files.RemoteFiles
import com.zenmerex.app.ui.games.LocalOpenGame
import com.zenmerex.app.ui.shell.AppShell
import com.zenmerex.app.ui.shell.ShellInbox
import com.zenmerex.desktop.FilePrefStore
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance

/** The chat screen's jobs through ChatScreen itself, in an assistant's chat on the stand-in computer. */
@OptIn(ExperimentalTestApi::class)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ChatScreenJobsTest {
    private val dir = Files.createTempDirectory("screen").toFile()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val server = StandInServer("SCREEN-1")
    /**
     * A pair holding the credentials first and the secret second.
     */
    private val keys = runBlocking { AuthService.createAccount(server.url, "SCREEN-1") }
    /**
     * The machine's folder is created before the machine starts in it.
     */
    private val machine = StandInMachine(server.url, SecretKeyFormat.format(keys.second), File(dir, "pc").apply { mkdirs() })
    private val client = HappierClient(keys.first, File(dir, "cache")).also { it.start() }
    private val prefs = AppPrefs(FilePrefStore(File(dir, "prefs.json")))
    /**
     * Field initialisers run in order, so the client is already started here; this waits for the
     * machine and then for the assistant's session to appear.
     */
    private val sid = runBlocking {
        withTimeout(20_000) { client.machines.first { it[machine.id]?.active == true } }
        val id = client.createAssistant(machine.id, "Mila", "", "claude", null, null, null, Assistants.MemoryMode.Own) {}
        withTimeout(20_000) { client.sessions.first { it[id] != null } }
        id
    }

    /**
     * Each chat gets RemoteFiles under media and talk audio whose two factories return null; talks
     * is passed only by the voice test.
     */
    private fun chat(talks: LiveTalks? = null) = ChatController(
        ChatEnv(dir, { DesktopAudioRecorder(dir) }, { RemoteFiles(File(dir, "media")) { client } }, talkAudio = { DesktopTalkAudio({ null }, { null }) }),
        prefs, client, sid, scope, talks = talks,
    )

    /**
     * Tears down in reverse of setup: client, then machine, then server, and the scope last.
     */
    @AfterAll
    fun stop() {
        client.stop()
        machine.close()
        server.close()
        scope.cancel()
    }

    /** A game started with the assistant shows in its chat, and a tap there opens the game. */
    @Test
    fun aGameWithTheAssistantShowsInItsChat() {
        // avatarKey names the assistant as a game player; the !! requires this session to belong
        // to an assistant.
        val key = Assistants.avatarKey(client.sessions.value.getValue(sid))!!
        val game = runBlocking { GamePlay.begin(client, GameKind.Chess, GamePlayer.assistant(key, "Mila", "claude"), Side.White) }
        var opened: String? = null
        runComposeUiTest {
            // LocalOpenGame is replaced by a callback that records the id it gets, so the tap can
            // be checked without opening a game.
            setContent { CompositionLocalProvider(LocalOpenGame provides { opened = it }) { ChatScreen(client, chat(), prefs) } }
            waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("Шахматы").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("Шахматы").performClick()
        }
        // The tap must pass on exactly the id that GamePlay.begin returned.
        assertEquals(game, opened)
    }

    /** The chat's voice button starts a talk with its assistant. */
    @Test
    fun theVoiceButtonStartsATalk() {
        val talks = LiveTalks(client, prefs, scope, dir)
        val chat = chat(talks)
        runComposeUiTest {
            setContent { ChatScreen(client, chat, prefs) }
            onNodeWithContentDescription("Поговорить голосом").performClick()
        }
        // The current talk must belong to this chat's session; endTalk ends it so it does not
        // carry into other tests.
        assertEquals(sid, talks.current.value?.sessionId)
        chat.endTalk()
    }

    /** A sound sent in the chat shows as a track for the audio player, not as a file line. */
    @Test
    fun aSentSoundShowsAsATrack() {
        // 4,000 zero bytes; only the file name and the type given below mark it as audio.
        val wav = File(dir, "tone.wav").apply { writeBytes(ByteArray(4_000)) }
        val chat = chat()
        chat.addSources(listOf(retainedFileSource(wav, "tone.wav", "audio/wav") {}))
        // Adding a source is asynchronous; the test waits until the attachment is listed before
        // sending.
        runBlocking { withTimeout(15_000) { chat.attachments.first { it.isNotEmpty() } } }
        chat.setText(TextFieldValue("listen"))
        chat.send()
        runComposeUiTest {
            setContent { ChatScreen(client, chat, prefs) }
            // Searches the unmerged tree for up to 30 s, so the upload has time to finish.
            waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("Неизвестен", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    /** A new chat in the shell stays on screen in every frame as it gets its session, so its first reply raises no popup. */
    @Test
    fun aNewChatInTheShellStaysOnScreenAsItGetsItsSession() {
        // The registry gives a new chat with no session yet.
        val registry = ChatRegistry(ChatEnv(dir, { DesktopAudioRecorder(dir) }, { null }), prefs, client, scope)
        val chat = registry.newChat()
        val frames = mutableListOf<Boolean>()
        runComposeUiTest {
            // With autoAdvance off, the clock moves only when the loop advances it, so each check
            // sees exactly one frame.
            mainClock.autoAdvance = false
            setContent { CompositionLocalProvider(LocalWindowClass provides WindowClass(WindowWidth.Wide)) { AppShell(prefs, client, registry, ShellInbox(), {}) } }
            // The launch points the new chat at the machine and its folder, so send creates a
            // session there.
            chat.setLaunch { it.copy(machineId = machine.id, directory = File(dir, "pc").path) }
            chat.setText(TextFieldValue("hello"))
            chat.send()
            // each frame, once the chat has its session: does it count as on screen?
            for (frame in 1..1_500) {
                if (frames.count { it } >= 30) break
                mainClock.advanceTimeByFrame()
                // Nothing is recorded until sessionId is set.
                chat.sessionId.value?.let { frames += ForegroundChat.isOnScreen(it) }
                Thread.sleep(20)
            }
        }
        // Frames before the first true one are dropped; the rest must number at least 30 and all
        // be true, so a single frame off screen fails the test.
        assertTrue(frames.dropWhile { !it }.let { it.size >= 30 && it.all { shown -> shown } }, frames.toString())
    }
}
