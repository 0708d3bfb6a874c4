/*
 * Drives the workspace screen end to end against a real git folder and a live server session. The
 * test creates an account, commits one file and then edits it, so the changes view and the history
 * view both have something to show. It starts a `StandInMachine` on that folder and waits for the
 * client to see the machine as active. It then spawns a session and renders `WorkspaceScreen` for
 * it, checking each tab in turn. The client is stopped in `finally` so its connections never
 * outlive the test.
 */
package com.zenmerex.app.core.sync

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.auth.SecretKeyFormat
import com.zenmerex.app.ui.workspace.WorkspaceScreen
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance
import kotlin.test.Test
import kotlin.test.assertTrue

/** A chat's workspace shows its changes, history, a command's output and its files. */
@OptIn(ExperimentalTestApi::class)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class WorkspaceScreenTest {
    /**
     * One invite, "W-1", which the single test spends on `createAccount`.
     */
    private val server = StandInServer("W-1")

    @AfterAll
    fun stopServer() = server.close()

    private fun git(folder: File, vararg args: String) {
        // The identity is passed with `-c` so `commit` works on machines with no global git user
        // configured.
        val p = ProcessBuilder(listOf("git", "-c", "user.email=t@example.com", "-c", "user.name=T") + args)
            .directory(folder).redirectErrorStream(true).start()
        // stderr is merged into stdout, so a failing git command reports its whole output in the
        // check message.
        check(p.waitFor() == 0) { p.inputStream.bufferedReader().readText() }
    }

    @Test
    fun aChatsWorkspaceShowsItsChangesAndHistoryAndRunsACommand() = runComposeUiTest {
        val (creds, secret) = runBlocking { AuthService.createAccount(server.url, "W-1") }
        val folder = Files.createTempDirectory("project").toFile()
        File(folder, "a.txt").writeText("a\n")
        git(folder, "init", "-q")
        git(folder, "add", "a.txt")
        git(folder, "commit", "-qm", "first commit")
        // This edit comes after the commit, so the working tree differs from HEAD and the changes
        // tab lists a.txt.
        File(folder, "a.txt").writeText("a\nsecond line\n")
        StandInMachine(server.url, SecretKeyFormat.format(secret), folder).use { machine ->
            val client = HappierClient(creds, Files.createTempDirectory("client-cache").toFile())
            try {
                val session = runBlocking {
                    client.start()
                    // A session can only be spawned on a machine the client already sees as
                    // active, so the test waits up to 20 s for that.
                    withTimeout(20_000) { client.machines.first { it[machine.id]?.active == true } }
                    val sid = client.spawnSession(HappierClient.SpawnRequest(machine.id, folder.path, "claude", null, null, "default", null))
                    // `getValue` throws if the spawned id has not yet reached `sessions`.
                    client.sessions.value.getValue(sid)
                }
                setContent { WorkspaceScreen(client, session, onBack = {}, onInsertPath = {}) }

                // Changes: the edited file is listed.
                waitUntil(timeoutMillis = 20_000) { onAllNodes(hasText("a.txt")).fetchSemanticsNodes().isNotEmpty() }

                // History: the commit.
                onNodeWithText("История").performClick()
                waitUntil(timeoutMillis = 20_000) { onAllNodes(hasText("first commit")).fetchSemanticsNodes().isNotEmpty() }

                // Command: its output.
                onNodeWithText("Команда").performClick()
                // The shell must evaluate `$((6*7))` to print "out-42", so finding "out-42" proves
                // the command ran rather than the input being echoed back.
                onNode(hasSetTextAction()).performTextInput("echo out-\$((6*7))")
                onNodeWithContentDescription("Run").performClick()
                waitUntil(timeoutMillis = 20_000) { onAllNodes(hasText("out-42", substring = true)).fetchSemanticsNodes().isNotEmpty() }

                // Files: with wrapping off a line of the opened file keeps its width.
                onNodeWithText("Файлы").performClick()
                waitUntil(timeoutMillis = 20_000) { onAllNodes(hasText("a.txt")).fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText("a.txt").performClick()
                waitUntil(timeoutMillis = 20_000) { onAllNodes(hasText("second line")).fetchSemanticsNodes().isNotEmpty() }
                val line = onNodeWithText("second line").fetchSemanticsNode().size
                // A line wider than three times its height shows that "second line" was laid out
                // on a single row and not wrapped.
                assertTrue(line.width > 3 * line.height, "$line")
                // This relies on the first clickable node on screen being the back control of the
                // opened file.
                onAllNodes(hasClickAction()).onFirst().performClick() // back to the tabs

                // Changes again: the file's diff once opened.
                onNodeWithText("Изменения").performClick()
                waitUntil(timeoutMillis = 20_000) { onAllNodes(hasText("a.txt")).fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText("a.txt").performClick()
                // The leading "+" marks the edited line as added in the rendered diff.
                waitUntil(timeoutMillis = 20_000) { onAllNodes(hasText("+second line")).fetchSemanticsNodes().isNotEmpty() }
            } finally {
                client.stop()
            }
        }
    }
}
