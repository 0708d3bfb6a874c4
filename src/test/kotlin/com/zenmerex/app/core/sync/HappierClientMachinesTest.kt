/*
 * Drives HappierClient against a StandInMachine joined to one StandInServer that has twenty
 * account codes. The tests cover agent chats, permission requests, files, git, shell, a terminal,
 * uploads, automations, memory and connectors. withMachine() gives each test a fresh account, a
 * machine signed in with that account's secret key text on a fresh folder, and a started client
 * that already lists the machine as active; afterwards it stops the client and closes the machine.
 * Agent answers arrive asynchronously, so tests poll the chat's latest rows through awaitAgentText
 * until a matching agent text appears or 20 s pass.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.auth.SecretKeyFormat
import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.term.MachineTerminal
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class HappierClientMachinesTest {
    /**
     * There are twenty codes, one taken per test, so the class can hold at most twenty tests.
     */
    private val invites = (1..20).map { "M-$it" }
    private val server = StandInServer(*invites.toTypedArray())
    /**
     * Index of the next unused code, advanced once per withMachine call.
     */
    private var next = 0

    /**
     * Only the server is closed here, because each withMachine already stops its own client and
     * closes its machine.
     */
    @AfterAll
    fun stopServer() = server.close()

    /** A fresh account with one stand-in machine on a fresh folder, and a started client that sees it on line. */
    private fun withMachine(block: suspend CoroutineScope.(HappierClient, StandInMachine) -> Unit) = runBlocking {
        val (creds, secret) = AuthService.createAccount(server.url, invites[next++])
        val folder = Files.createTempDirectory("machine").toFile()
        // The machine signs in with the account's secret in its text key form, so it belongs to
        // the same account as the client.
        StandInMachine(server.url, SecretKeyFormat.format(secret), folder).use { machine ->
            val client = HappierClient(creds, Files.createTempDirectory("client-cache").toFile())
            try {
                client.start()
                // The test body runs only after the client lists this machine as active, waiting
                // up to 20 s.
                withTimeout(20_000) { client.machines.first { it[machine.id]?.active == true } }
                block(client, machine)
            } finally {
                client.stop()
            }
        }
    }

    /**
     * Keeps only agent rows among the latest 50 and drops those whose content has no text.
     */
    private suspend fun agentTexts(client: HappierClient, sid: String): List<String> =
        client.fetchLatestRows(sid, 50).filter { it.role == "agent" }.mapNotNull { it.body["content"]["text"].str }

    private suspend fun awaitAgentText(client: HappierClient, sid: String, want: (String) -> Boolean): String =
        withTimeout(20_000) {
            var found: String? = null
            while (found == null) {
                // lastOrNull takes the newest matching text. If none is found yet, it checks again
                // every 200 ms.
                found = agentTexts(client, sid).lastOrNull(want)
                if (found == null) delay(200)
            }
            found
        }

    /**
     * Spawns a chat in the machine folder with the given mode, leaving the other request fields
     * null.
     */
    private suspend fun spawn(client: HappierClient, machine: StandInMachine, mode: String = "default") =
        client.spawnSession(HappierClient.SpawnRequest(machine.id, machine.folder.path, "claude", null, null, mode, null))

    @Test
    fun aNewChatOnAMachineGetsItsAgentsAnswer() = withMachine { client, machine ->
        val steps = mutableListOf<String>()
        // The trailing callback collects the progress steps reported while the chat is being
        // spawned.
        val sid = client.spawnSession(HappierClient.SpawnRequest(machine.id, machine.folder.path, "claude", null, null, "default", null)) { steps += it }
        assertTrue(steps.isNotEmpty())
        assertEquals(machine.id, client.sessions.value.getValue(sid).machineId)
        client.enqueue(sid, "hello there", Delivery.Send)
        // The machine's agent echoes the text with its word count, so "hello there" gives two
        // words.
        assertEquals("You said: hello there (2 words)", awaitAgentText(client, sid) { it.startsWith("You said") })
        // The queued message became the chat's own user message, before the answer.
        val rows: List<RawMessage> = client.fetchLatestRows(sid, 50)
        // Only rows whose content type is text are compared: the queued user message comes first,
        // then the agent's answer.
        assertEquals(listOf("user", "agent"), rows.filter { it.body["content"]["type"].str == "text" }.map { it.role })
    }

    @Test
    fun aNewAssistantIsListedAndItsChatAnswers() = withMachine { client, machine ->
        val sid = client.createAssistant(machine.id, "Mila", "helper", "claude", null, null, null,
            com.zenmerex.app.core.assistants.Assistants.MemoryMode.Own) {}
        // The list names it as the account's settings do, once they and the chat have arrived.
        val listed = { com.zenmerex.app.core.assistants.Assistants.own(client.sessions.value.values, client.accountSettings.value) }
        withTimeout(20_000) { while (listed().none { it.session.id == sid && it.name == "Mila" }) delay(200) }
        // The assistant's folder is named by the lowercased name under the machine folder.
        assertTrue(File(machine.folder, "ZenmeRex/assistants/mila").isDirectory)
        client.enqueue(sid, "how are you", Delivery.Send)
        awaitAgentText(client, sid) { it == "You said: how are you (3 words)" }
    }

    @Test
    fun anEditWaitsForPermissionAndFollowsTheAnswer() = withMachine { client, machine ->
        val sid = spawn(client, machine)
        // A message of the form "write name: text" makes the agent ask for permission to use the
        // Write tool.
        client.enqueue(sid, "write note.txt: hello", Delivery.Send)
        val ask = withTimeout(20_000) { client.sessions.first { it[sid]?.permissionRequests?.isNotEmpty() == true } }
            .getValue(sid).permissionRequests.single()
        assertEquals("Write", ask.tool)
        // The agent's turn is still running while it waits for the answer.
        assertTrue(client.sessions.value.getValue(sid).isWorking)
        // Nothing is written before the request is answered.
        assertFalse(File(machine.folder, "note.txt").exists())
        client.respondPermission(sid, ask.id, true)
        assertEquals("Wrote note.txt (5 bytes).", awaitAgentText(client, sid) { it.startsWith("Wrote") })
        // Approval writes exactly the 5 bytes of "hello".
        assertEquals("hello", File(machine.folder, "note.txt").readText())

        client.enqueue(sid, "write other.txt: no", Delivery.Send)
        val second = withTimeout(20_000) { client.sessions.first { it[sid]?.permissionRequests?.isNotEmpty() == true } }
        // Answering false makes the agent report that it did not write, and the file never
        // appears.
        client.respondPermission(sid, second.getValue(sid).permissionRequests.single().id, false)
        awaitAgentText(client, sid) { it.startsWith("Did not write other.txt") }
        assertFalse(File(machine.folder, "other.txt").exists())
    }

    @Test
    fun aChatStoppedOnItsMachineCanBeResumedAndRestarted() = withMachine { client, machine ->
        val sid = spawn(client, machine)
        // Waits until the chat is active before stopping it, then until it is inactive.
        withTimeout(20_000) { client.sessions.first { it[sid]?.active == true } }
        client.stopSession(sid)
        withTimeout(20_000) { client.sessions.first { it[sid]?.active == false } }
        // A stopped chat has no agent to take calls.
        assertEquals("RPC_METHOD_NOT_AVAILABLE", assertIs<RpcException>(runCatching { client.stopAgent(sid) }.exceptionOrNull()).code)
        // resumeSession brings back the same chat id rather than a new one.
        assertEquals(sid, client.resumeSession(sid))
        withTimeout(20_000) { client.sessions.first { it[sid]?.active == true } }
        // After a restart the chat still answers the next message.
        client.restartSession(sid)
        client.enqueue(sid, "still here", Delivery.Send)
        awaitAgentText(client, sid) { it == "You said: still here (2 words)" }
    }

    @Test
    fun filesOfTheMachinesFolderAreListedReadWrittenAndKeptInside() = withMachine { client, machine ->
        val root = machine.folder.path
        client.createDirectory(machine.id, "$root/docs")
        // createOnly is set because a.md does not exist yet.
        client.fsWrite(machine.id, "$root/docs/a.md", "one".encodeToByteArray(), createOnly = true)
        assertEquals(listOf("a.md"), client.fsList(machine.id, "$root/docs").map { it.name })
        assertTrue(client.fsList(machine.id, root).single { it.name == "docs" }.isDir)
        val read = client.fsRead(machine.id, "$root/docs/a.md")
        // A write made from what was read lands; one made from a stale read is refused.
        client.fsWrite(machine.id, "$root/docs/a.md", "two".encodeToByteArray(), expectedHash = com.zenmerex.app.core.assistants.AssistantMemory.sha256(read))
        // The file now holds "two", so the hash of the old read no longer matches and
        // FileChangedException is thrown.
        val stale = runCatching { client.fsWrite(machine.id, "$root/docs/a.md", "three".encodeToByteArray(), expectedHash = com.zenmerex.app.core.assistants.AssistantMemory.sha256(read)) }
        assertIs<HappierClient.FileChangedException>(stale.exceptionOrNull())
        client.fsRename(machine.id, "$root/docs/a.md", "$root/docs/b.md")
        assertEquals("two", File(machine.folder, "docs/b.md").readText())
        // The second argument of fsDelete removes the docs folder together with b.md inside it.
        client.fsDelete(machine.id, "$root/docs", true)
        assertFalse(File(machine.folder, "docs").exists())
        // A path outside the machine folder is refused with RPC_FORBIDDEN.
        val outside = runCatching { client.fsRead(machine.id, "/etc/hostname") }.exceptionOrNull()
        assertEquals("RPC_FORBIDDEN", assertIs<RpcException>(outside).code)
    }

    @Test
    fun theWorkspaceShowsGitChangesHistoryAndShellOutput() = withMachine { client, machine ->
        val root = machine.folder.path
        // The git identity is passed with every command, so commits work without any git config on
        // the machine.
        val git = "git -c user.email=t@example.com -c user.name=T"
        // A fresh folder is not yet a repository.
        assertFalse(client.scmStatus(machine.id, root).isRepo)
        assertTrue(client.runShell(machine.id, "git init -q && echo a > a.txt && git add a.txt && $git commit -qm 'first commit'", root, 30_000).success)
        // a.txt goes from one line to three, keeping "a" and adding two lines, which is why added
        // is 2. b.txt is new and never added.
        client.runShell(machine.id, "printf 'a\\nb\\nc\\n' > a.txt && echo new > b.txt", root, 30_000)
        val status = client.scmStatus(machine.id, root)
        assertTrue(status.isRepo)
        val changed = status.entries.associateBy { it.path }
        assertEquals("modified", changed.getValue("a.txt").kind)
        assertEquals(2, changed.getValue("a.txt").added)
        assertEquals("untracked", changed.getValue("b.txt").kind)
        assertTrue("+c" in client.scmDiffFile(machine.id, root, "a.txt"))
        assertEquals(listOf("first commit"), client.scmLog(machine.id, root, 10).map { it.subject })
        val failed = client.runShell(machine.id, "echo oops >&2; exit 3", root, 30_000)
        // ShellResult holds success, exit code, stdout and stderr: exit code 3, nothing on stdout
        // and "oops\n" on stderr.
        assertEquals(HappierClient.ShellResult(false, 3, "", "oops\n"), failed)
    }

    @Test
    fun aTerminalOnTheMachineRunsWhatIsTyped() = withMachine { client, machine ->
        val term = MachineTerminal(
            rpc = { type, payload -> client.machineRpc(machine.id, type, payload ?: com.zenmerex.app.core.model.jsonOf(), 30_000L) },
            key = "test", command = "echo term-\$((6*7))", cwd = machine.folder.path,
        )
        // Every terminal call goes to the machine as an RPC with a 30 s timeout, using an empty
        // JSON object when there is no payload. The escaped $ lets the shell compute 6*7, so the
        // screen shows term-42.
        val job = launch { term.run() }
        try {
            withTimeout(20_000) { term.screen.first { s -> s != null && "term-42" in s.screenText() } }
        } finally {
            // The terminal is closed and its job cancelled in finally, so neither outlives the
            // test.
            term.close()
            job.cancel()
        }
    }

    @Test
    fun aFileSentToAChatLandsInItsFolderOnTheMachine() = withMachine { client, machine ->
        val sid = spawn(client, machine)
        // The patterned bytes let the content check below catch any byte that is lost or moved.
        val bytes = ByteArray(200_000) { (it * 31).toByte() }
        val file = File.createTempFile("upload", ".bin").apply { writeBytes(bytes) }
        var progress = 0L
        val up = client.uploadAttachment(sid, "local-1", "data.bin", "application/octet-stream", file, { progress = it })
        assertEquals(200_000L, up.sizeBytes)
        // The progress callback ends at the full 200,000 bytes.
        assertEquals(200_000L, progress)
        assertContentEquals(bytes, File(up.path).readBytes())
        // The uploaded file's path lies inside the machine folder.
        assertTrue(File(up.path).startsWith(machine.folder))
    }

    @Test
    fun anAutomationRunIsClaimedByItsMachineAndAnsweredInANewChat() = withMachine { client, machine ->
        client.saveAutomation(null, "Morning", "status please", HappierClient.Schedule.Manual, null, machine.id, machine.folder.path, "claude", true)
        // The automation was saved with a Manual schedule, so it runs only when runAutomationNow
        // is called.
        val a = client.listAutomations().single()
        client.runAutomationNow(a.id)
        val run = withTimeout(20_000) {
            var r = client.automationRuns(a.id).single()
            // Polls the single run every 200 ms until it reaches succeeded or failed.
            while (r.state != "succeeded" && r.state != "failed") { delay(200); r = client.automationRuns(a.id).single() }
            r
        }
        // The run's error message is shown if the state is not succeeded.
        assertEquals("succeeded", run.state, run.errorMessage)
        // The run's new chat gets the same echo answer. The refreshed chat is not working
        // afterwards, so the run state has ended idle.
        assertEquals("You said: status please (2 words)", awaitAgentText(client, run.sessionId!!) { it.startsWith("You said") })
        // The chat's run state follows the agent's turn: it ends idle.
        assertFalse(client.refreshSession(run.sessionId!!)!!.isWorking)
    }

    @Test
    fun memoryIsTurnedOnOnTheMachine() = withMachine { client, machine ->
        assertFalse(client.memoryStatus(machine.id).enabled)
        // Memory is off on a fresh machine, and enableMemory turns it on with the mode deep.
        val on = client.enableMemory(machine.id)
        assertTrue(on.enabled)
        assertEquals("deep", client.memoryStatus(machine.id).mode)
    }

    @Test
    fun aSharedConnectorIsCheckedOnAMachine() = withMachine { client, machine ->
        val server = File(machine.folder, "mcp.js").apply {
            // The script is a minimal JSON-RPC server reading stdin lines. It answers initialize
            // and tools/list, the latter with one tool named ping.
            writeText(
                """
                require('readline').createInterface({ input: process.stdin }).on('line', (l) => {
                  const m = JSON.parse(l);
                  const reply = (result) => console.log(JSON.stringify({ jsonrpc: '2.0', id: m.id, result }));
                  if (m.method === 'initialize') reply({ protocolVersion: '2024-11-05', capabilities: {}, serverInfo: { name: 't', version: '1' } });
                  if (m.method === 'tools/list') reply({ tools: [{ name: 'ping', inputSchema: { type: 'object' } }] });
                });
                """.trimIndent(),
            )
        }
        // The connector is registered as pinger and launched with node and the script's path.
        client.addMcpServer("pinger", null, "node", listOf(server.path), null, emptyMap())
        val c = client.mcpCatalog().single()
        assertEquals("pinger", c.name)
        // testMcp runs the connector on the machine and reports success with the tool names it
        // listed and no error.
        assertEquals(HappierClient.McpTestResult(true, listOf("ping"), null), client.testMcp(machine.id, machine.folder.path, c))
        // Disabling keeps the entry in the catalog and only marks it as not enabled.
        client.setMcpEnabled(c.id, false)
        assertFalse(client.mcpCatalog().single().enabled)
    }
}
