package com.zenmerex.app.ui.tasks

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.auth.SecretKeyFormat
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ChatNormalizer
import com.zenmerex.app.core.sync.Delivery
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.StandInMachine
import com.zenmerex.app.core.sync.StandInServer
import com.zenmerex.app.ui.chat.SpawnedChatCard
import java.nio.file.Files
import kotlin.test.Test
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance

/** Job 52: a task the agent starts shows in its chat as a band that opens the task card, where its run is held and, once done, the task reopened. */
@OptIn(ExperimentalTestApi::class)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class TaskStartTest {
    private val server = StandInServer("TS-1")

    @AfterAll
    fun stopServer() = server.close()

    @Test
    fun aTaskTheAgentStartsOpensFromItsBandAndIsHeldAndReopened() = runComposeUiTest {
        val (creds, secret) = runBlocking { AuthService.createAccount(server.url, "TS-1") }
        val folder = Files.createTempDirectory("tasks").toFile()
        StandInMachine(server.url, SecretKeyFormat.format(secret), folder).use { machine ->
            val client = HappierClient(creds, Files.createTempDirectory("client").toFile())
            try {
                val started = runBlocking {
                    client.start()
                    withTimeout(20_000) { client.machines.first { it[machine.id]?.active == true } }
                    val sid = client.spawnSession(HappierClient.SpawnRequest(machine.id, folder.path, "claude", null, null, "default", null))
                    client.enqueue(sid, "task: Починить сборку", Delivery.Send)
                    withTimeout(20_000) {
                        var found: ChatItem.SubAgent? = null
                        while (found?.task?.linked != true) {
                            delay(200)
                            found = ChatNormalizer.normalize(client.fetchRows(sid).first).filterIsInstance<ChatItem.SubAgent>().firstOrNull()
                        }
                        found!!
                    }
                }
                var opened by mutableStateOf<String?>(null)
                setContent {
                    val tasks by client.tasks.items.collectAsState()
                    CompositionLocalProvider(LocalTasks provides TaskBook(tasks.mapValues { it.value.item }), LocalOpenTask provides { opened = it }) {
                        opened?.let { TaskPage(client, it, {}, { opened = null }) } ?: SpawnedChatCard(started, null, null, null)
                    }
                }
                waitUntil(timeoutMillis = 20_000) { onAllNodes(hasText("Задача начата · З-1")).fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText("Задача начата · З-1").performClick()
                waitUntil(timeoutMillis = 20_000) { onAllNodes(hasText("Поставить на паузу")).fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText("Поставить на паузу").performClick()
                waitUntil(timeoutMillis = 20_000) { onAllNodes(hasText("Продолжить")).fetchSemanticsNodes().isNotEmpty() }

                // The task's run says it is done; the closed task reopens from its card.
                val run = client.tasks.find("З-1")!!.runs.single().sessionId
                runBlocking { client.enqueue(run, "task done", Delivery.Send) }
                waitUntil(timeoutMillis = 20_000) { onAllNodes(hasText("Переоткрыть")).fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText("Переоткрыть").performClick()
                onNodeWithText("Возобновить").performClick()
                waitUntil(timeoutMillis = 20_000) { client.tasks.find("З-1")?.isClosed == false }
            } finally {
                client.stop()
            }
        }
    }
}
