/*
 * Checks task reopening across devices and how a reopen merges with concurrent writes by an agent.
 * Each test writes a closed task "t-7" straight into the key-value store, sealed with the account
 * key, the way an agent would file it. The tests then act through `client.tasks` and poll a client
 * until its copy matches. The second test also calls `TaskRules.merge` directly on hand-built
 * copies. Every client created through `client` is stopped after all tests, before the server.
 */
package com.zenmerex.app.core.tasks

import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.crypto.AccountScoped
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.StandInServer
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class TasksTest {
    /**
     * Two invites, so each test creates its own account and the two tests never share tasks.
     */
    private val server = StandInServer("T-0", "T-1")
    private val clients = mutableListOf<HappierClient>()

    @AfterAll
    fun stop() {
        clients.forEach { it.stop() }
        server.close()
    }

    private fun client(creds: com.zenmerex.app.core.auth.Credentials) =
        HappierClient(creds, Files.createTempDirectory("tasks").toFile()).also { clients += it }

    /**
     * Null fields go into the JSON as given; `jsonOf` decides how they are written.
     */
    private fun event(at: Long, kind: String, from: String? = null, to: String? = null, text: String? = null) =
        jsonOf("at" to at, "kind" to kind, "by" to "agent", "from" to from, "to" to to, "text" to text)

    /** A task as an agent files it, closed as done, with [events]. */
    private fun closedTask(events: List<Any>, updatedAt: Long) = jsonOf(
        "v" to 1, "id" to "t-7", "number" to 7, "title" to "Починить сборку", "status" to "closed",
        "owner" to jsonOf("sessionId" to "s-1"), "runs" to emptyList<Any>(), "events" to events,
        "createdAt" to 1000, "updatedAt" to updatedAt, "by" to "agent",
        "closed" to jsonOf("at" to 2000, "by" to "agent", "resolution" to "done"),
    )

    /**
     * Callers pass -1 for the first write and 0 for the write that replaces it.
     */
    private suspend fun HappierClient.file(task: kotlinx.serialization.json.JsonObject, version: Long) =
        kvSet(TaskItem.key("t-7"), sealAccount(task, AccountScoped.KIND_TASK_ITEM), version)

    /** [client]'s copy of the task once [done] holds for it. */
    private suspend fun awaitTask(client: HappierClient, done: (TaskItem) -> Boolean): TaskItem = withTimeout(15_000) {
        // The loop reloads and checks every 100 ms; `withTimeout` fails the test after 15 s if
        // `done` never holds.
        var found: TaskItem? = null
        while (found == null) {
            client.tasks.load()
            found = client.tasks.task("t-7")?.takeIf(done)
            if (found == null) delay(100)
        }
        found
    }

    @Test
    fun aTaskAnAgentClosedIsFoundByItsLabelAndReopenedForEveryDevice() = runBlocking {
        val (creds, secret) = AuthService.createAccount(server.url, "T-0")
        val app = client(creds)
        app.file(closedTask(emptyList(), 2000), -1)
        app.tasks.load()
        // The task is found by its label, made from its number 7, and not only by its id.
        assertTrue(assertNotNull(app.tasks.find("з7")).isClosed)
        assertTrue(app.tasks.reopen("t-7", "всё ещё падает"))
        // An open task is not reopened again.
        assertFalse(app.tasks.reopen("t-7", null))

        // A second client logged in with the same secret must see the reopen, which shows it was
        // written to the server.
        val seen = awaitTask(client(AuthService.loginWithSecret(server.url, secret))) { it.status == TaskStatus.Open }
        assertNull(seen.closed)
        // The reopen adds a status event that carries its note and is attributed to "app".
        assertEquals("всё ещё падает" to "app", seen.events.last().text to seen.events.last().by)
    }

    @Test
    fun aReopenMeetingTheAgentsNewerWriteKeepsBothAndDropsAStaleStatusStep() = runBlocking {
        val (creds, _) = AuthService.createAccount(server.url, "T-1")
        val app = client(creds)
        app.file(closedTask(emptyList(), 2000), -1)
        app.tasks.load()
        // The agent notes something while the app still holds the older copy.
        app.file(closedTask(listOf(event(2500, "note", text = "логи приложены")), 2500), 0)
        assertTrue(app.tasks.reopen("t-7", null))
        val merged = awaitTask(app) { it.events.size == 2 }
        // Both edits survive: the agent's note, then the app's status step back to open.
        assertEquals(TaskStatus.Open to listOf("note", "status"), merged.status to merged.events.map { it.kind })

        // Had the agent already reopened and started it, the app's Closed -> Open step is stale.
        val base = assertNotNull(TaskItem.from(closedTask(emptyList(), 2000)))
        // `mine` reopens `base` at time 3000.
        val mine = assertNotNull(TaskRules.reopen(base, null, 3000))
        // `theirs` already moved closed→open at 2600 and open→in_progress at 2700.
        val theirs = assertNotNull(TaskItem.from(closedTask(listOf(event(2600, "status", "closed", "open"), event(2700, "status", "open", "in_progress")), 2700)))
            .copy(status = TaskStatus.InProgress, closed = null)
        // The merge gives back `theirs` unchanged, because the app's closed→open step no longer
        // applies to a task that is already in progress.
        assertEquals(theirs, TaskRules.merge(base, mine, theirs))
    }
}
