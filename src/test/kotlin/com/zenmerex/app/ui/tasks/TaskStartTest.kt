/*
 * Drives task flows end to end. One StandInServer is shared by both tests, and each test runs its
 * own StandInMachine. The client spawns a session on that machine, and messages starting with
 * «task:» make the agent start tasks numbered З-1, З-2 in order. The first test composes only the
 * chat band and TaskPage, linked through LocalTasks and LocalOpenTask, and steps a task through
 * pause, done and reopen. The second composes the whole AppShell and checks the Work space's task
 * list by group. Every wait is a bounded poll, because task state reaches the client and the UI
 * asynchronously.
 */
package com.zenmerex.app.ui.tasks

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.auth.SecretKeyFormat
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ChatNormalizer
import com.zenmerex.app.core.sync.Delivery
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.StandInMachine
import com.zenmerex.app.core.sync.StandInServer
import com.zenmerex.app.core.voice.DesktopAudioRecorder
import com.zenmerex.app.ui.chat.ChatEnv
import com.zenmerex.app.ui.chat.ChatRegistry
import com.zenmerex.app.ui.chat.SpawnedChatCard
import com.zenmerex.app.ui.shell.AppShell
import com.zenmerex.app.ui.shell.ShellInbox
import com.zenmerex.desktop.FilePrefStore
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance

/** A task the agent starts shows in its chat as a band that opens the task card, where its run is held and, once done, the task reopened; the Work space's «Задачи» lists the tasks by group and opens their cards. */
@OptIn(ExperimentalTestApi::class)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class TaskStartTest {
    /**
     * One server serves both tests, which is why the class uses the PER_CLASS lifecycle. Each test
     * signs up with its own account name from the two the server was given.
     */
    private val server = StandInServer("TS-1", "TS-2")

    /**
     * Closes the shared server once every test in the class has run.
     */
    @AfterAll
    fun stopServer() = server.close()

    @Test
    fun aTaskTheAgentStartsOpensFromItsBandAndIsHeldAndReopened() = runComposeUiTest {
        val (creds, secret) = runBlocking { AuthService.createAccount(server.url, "TS-1") }
        val folder = Files.createTempDirectory("tasks").toFile()
        // The machine signs in with the account's formatted secret and works in the temp folder;
        // use closes it when the test ends.
        StandInMachine(server.url, SecretKeyFormat.format(secret), folder).use { machine ->
            val client = HappierClient(creds, Files.createTempDirectory("client").toFile())
            try {
                val started = runBlocking {
                    client.start()
                    // The session is spawned only after the machines map marks this machine
                    // active, waiting up to 20 s for that.
                    withTimeout(20_000) { client.machines.first { it[machine.id]?.active == true } }
                    // The request names the machine, the folder to work in and the agent kind,
                    // leaving the other options null or default.
                    val sid = client.spawnSession(HappierClient.SpawnRequest(machine.id, folder.path, "claude", null, null, "default", null))
                    client.enqueue(sid, "task: Починить сборку", Delivery.Send)
                    withTimeout(20_000) {
                        var found: ChatItem.SubAgent? = null
                        // Rows are refetched every 200 ms until the normalised chat holds a
                        // SubAgent whose task is linked. A missing or unlinked one keeps the loop
                        // going, and withTimeout ends it after 20 s.
                        while (found?.task?.linked != true) {
                            delay(200)
                            found = ChatNormalizer.normalize(client.fetchRows(sid).first).filterIsInstance<ChatItem.SubAgent>().firstOrNull()
                        }
                        // found cannot be null here, because the loop only exits once
                        // found?.task?.linked is true.
                        found!!
                    }
                }
                // null shows the chat band, and a task id shows that task's page. The page's back
                // callback resets the value to null.
                var opened by mutableStateOf<String?>(null)
                setContent {
                    val tasks by client.tasks.items.collectAsState()
                    // LocalTasks gets a TaskBook rebuilt from the client's tasks whenever they
                    // change. LocalOpenTask stores the id the band asks to open, which swaps the
                    // band for TaskPage.
                    CompositionLocalProvider(LocalTasks provides TaskBook(tasks.mapValues { it.value.item }), LocalOpenTask provides { opened = it }) {
                        opened?.let { TaskPage(client, it, {}, { opened = null }) } ?: SpawnedChatCard(started, null, null, null)
                    }
                }
                // The band names the first task number. The test polls for it because the task
                // list fills in asynchronously.
                waitUntil(timeoutMillis = 20_000) { onAllNodes(hasText("Задача начата · З-1")).fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText("Задача начата · З-1").performClick()
                waitUntil(timeoutMillis = 20_000) { onAllNodes(hasText("Поставить на паузу")).fetchSemanticsNodes().isNotEmpty() }
                // Pausing is expected to turn the action into «Продолжить», which the next wait
                // looks for.
                onNodeWithText("Поставить на паузу").performClick()
                waitUntil(timeoutMillis = 20_000) { onAllNodes(hasText("Продолжить")).fetchSemanticsNodes().isNotEmpty() }

                // The task's run says it is done; the closed task reopens from its card.
                val run = client.tasks.find("З-1")!!.runs.single().sessionId
                // The message goes to the run's own session, not to the chat that started the
                // task.
                runBlocking { client.enqueue(run, "task done", Delivery.Send) }
                waitUntil(timeoutMillis = 20_000) { onAllNodes(hasText("Переоткрыть")).fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText("Переоткрыть").performClick()
                // Reopening asks for a confirmation, pressed here with «Возобновить». The test
                // then checks the client's data instead of the UI to see the task open again.
                onNodeWithText("Возобновить").performClick()
                waitUntil(timeoutMillis = 20_000) { client.tasks.find("З-1")?.isClosed == false }
            } finally {
                client.stop()
            }
        }
    }

    @Test
    fun theWorkSpacesTasksSectionListsTheTasksByGroupAndOpensTheirCards() = runComposeUiTest {
        val (creds, secret) = runBlocking { AuthService.createAccount(server.url, "TS-2") }
        val dir = Files.createTempDirectory("tasks-list").toFile()
        StandInMachine(server.url, SecretKeyFormat.format(secret), dir).use { machine ->
            val client = HappierClient(creds, dir)
            // The SupervisorJob keeps one failed child from cancelling its siblings in the
            // registry's scope. The scope is cancelled in finally.
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
            try {
                runBlocking {
                    client.start()
                    withTimeout(20_000) { client.machines.first { it[machine.id]?.active == true } }
                    val sid = client.spawnSession(HappierClient.SpawnRequest(machine.id, dir.path, "claude", null, null, "default", null))
                    // withIndex counts from 0, so the first title becomes З-1 and the second З-2.
                    // Each task is awaited before the next is sent, so the numbers follow this
                    // order.
                    for ((n, title) in listOf("Починить сборку", "Обновить справку").withIndex()) {
                        client.enqueue(sid, "task: $title", Delivery.Send)
                        withTimeout(20_000) { while (client.tasks.find("З-${n + 1}") == null) delay(200) }
                    }
                    // З-1 is done; З-2's run asks to write a file, so З-2 waits for the user.
                    client.enqueue(client.tasks.find("З-1")!!.runs.single().sessionId, "task done", Delivery.Send)
                    client.enqueue(client.tasks.find("З-2")!!.runs.single().sessionId, "write a.txt: x", Delivery.Send)
                    // Only З-1's closing is awaited here; З-2's waiting state is checked through
                    // the UI below.
                    withTimeout(20_000) { while (client.tasks.find("З-1")?.isClosed != true) delay(200) }
                }
                val prefs = AppPrefs(FilePrefStore(File(dir, "prefs.json")))
                // The registry is built on the same folder, prefs and client, with a recorder
                // factory writing into that folder, and it runs its work in scope.
                val registry = ChatRegistry(ChatEnv(dir, { DesktopAudioRecorder(dir) }, { null }), prefs, client, scope)
                // The whole shell is composed, so the rail's «Задачи» entry and the Work space are
                // the app's real ones.
                setContent { AppShell(prefs, client, registry, ShellInbox(), {}) }

                // The rail's «Задачи» counts the waiting task and opens the section.
                waitUntil(timeoutMillis = 20_000) { onAllNodes(hasContentDescription("Задачи: 1")).fetchSemanticsNodes().isNotEmpty() }
                // The content description carries the count of waiting tasks: 1, for З-2. The
                // closed З-1 is not counted.
                onNodeWithContentDescription("Задачи: 1").performClick()
                waitUntil(timeoutMillis = 20_000) { onAllNodes(hasText("Ждут вас")).fetchSemanticsNodes().isNotEmpty() }
                // The closed task stays folded under «Закрыты» until its header is pressed.
                onAllNodes(hasContentDescription("Задача З-1", substring = true)).assertCountEquals(0)
                onNodeWithText("Закрыты").performClick()
                waitUntil(timeoutMillis = 5_000) { onAllNodes(hasContentDescription("Задача З-1", substring = true)).fetchSemanticsNodes().isNotEmpty() }
                // Pressing З-2's row opens its card, whose text then contains the task number.
                onNodeWithContentDescription("Задача З-2", substring = true).performClick()
                waitUntil(timeoutMillis = 20_000) { onAllNodes(hasText("Задача З-2", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            } finally {
                client.stop()
                scope.cancel()
            }
        }
    }
}
