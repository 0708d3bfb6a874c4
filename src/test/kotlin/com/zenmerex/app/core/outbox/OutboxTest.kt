/*
 * Exercises OutboxSender, which keeps queued outgoing chat messages in a single OutboxPersistence
 * string slot, hands each one to a supplied suspend send function and retries after a backoff.
 * Within one chat, messages go out strictly in order: a failing first message holds back the later
 * ones of that chat but not of other chats. Each test runs the sender on its own supervised
 * Default scope. The scope is cancelled in finally so that no retry loop outlives the test.
 */
package com.zenmerex.app.core.outbox

import com.zenmerex.app.core.net.HttpException
import com.zenmerex.app.core.sync.Delivery
import java.io.IOException
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class OutboxTest {
    /** The one string slot the app keeps its outbox in. */
    private class Slot : OutboxPersistence {
        /**
         * Marked volatile because the sender writes the slot from Default threads while the test
         * thread reads json directly.
         */
        @Volatile var json: String? = null
        override fun load() = json
        override fun save(json: String?) { this.json = json }
    }

    /**
     * The enqueue time is given by at, and every item uses Send delivery with no extra fields.
     */
    private fun item(id: String, chat: String, at: Long) = OutboxItem(id, chat, "текст $id", null, emptyMap(), Delivery.Send, at)

    /**
     * Polls every 20 ms and fails with a timeout after 10 s.
     */
    private suspend fun until(what: () -> Boolean) = withTimeout(10_000) { while (!what()) delay(20) }

    @Test
    fun messagesWrittenOfflineWaitThroughARestartAndGoOutInOrderOnceOnLine() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val slot = Slot()
        val sent = Collections.synchronizedList(mutableListOf<String>())
        val online = AtomicBoolean(false)
        // While offline, the send throws IOException, which the sender records as an attempt with
        // the no-connection message checked below.
        val send: suspend (OutboxItem) -> Unit = { if (!online.get()) throw IOException("no route") else sent += it.localId }
        try {
            // A ten-minute backoff keeps the sender from retrying by itself during the test, so
            // only onConnectivity can bring the next try.
            val before = OutboxSender(scope, slot, send, backoffMs = { 600_000 })
            before.start()
            before.enqueue(item("a", "chat", 1))
            before.enqueue(item("b", "chat", 2))
            until { before.find("a")?.attempts == 1 }
            assertEquals("Нет связи с сервером", before.find("a")?.error)
            // The later message of the chat waits behind the first one.
            assertEquals(0, before.find("b")?.attempts)
            // Stopping this sender and building a new one over the same slot acts as a restart:
            // the queue must come back from the slot's JSON.
            before.stop()

            val after = OutboxSender(scope, slot, send, backoffMs = { 600_000 })
            after.start()
            assertEquals(listOf("a", "b"), after.items.value.map { it.localId })
            online.set(true)
            // This wakes the waiting queue at once instead of after the backoff.
            after.onConnectivity()
            assertEquals(OutboxSender.Outcome.Delivered, after.outcome("b", 10_000))
            assertEquals(listOf("a", "b"), sent)
            // Once the queue is empty, it is saved as null rather than as an empty list.
            assertNull(slot.json)
        } finally {
            scope.cancel()
        }
    }

    @Test
    fun aRefusedMessageIsParkedAndHoldsBackOnlyItsOwnChatUntilWithdrawn() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val sent = Collections.synchronizedList(mutableListOf<String>())
        // HTTP 413 is not retried like a network error. The item fails outright, as its Failed
        // outcome shows.
        val outbox = OutboxSender(scope, Slot(), { if (it.localId == "big") throw HttpException(413, "{}") else sent += it.localId })
        try {
            outbox.start()
            outbox.enqueue(item("big", "chat", 1))
            outbox.enqueue(item("next", "chat", 2))
            outbox.enqueue(item("other", "elsewhere", 3))
            assertEquals(OutboxSender.Outcome.Failed, outbox.outcome("big", 10_000))
            assertEquals(OutboxSender.Outcome.Delivered, outbox.outcome("other", 10_000))
            assertEquals("Сообщение слишком большое", outbox.find("big")?.error)
            // "next" has not been sent because the parked "big" still blocks its own chat, while
            // the message to "elsewhere" went out.
            assertEquals(listOf("other"), sent)

            // withdraw removes the parked item and returns it, which frees the chat's next message
            // to be delivered.
            assertEquals("big", outbox.withdraw("big")?.localId)
            assertEquals(OutboxSender.Outcome.Delivered, outbox.outcome("next", 10_000))
            assertEquals(listOf("other", "next"), sent)
        } finally {
            scope.cancel()
        }
    }
}
