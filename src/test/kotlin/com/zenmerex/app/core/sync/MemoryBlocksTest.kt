/*
 * Runs a full machine for one account, lets an assistant hear two messages, then checks the memory
 * block flow. That flow covers sharing an engram from the assistant's memory into a common block,
 * the refusal for sensitive tags, a named area built from a query, what the assistant is opened
 * to, and undoing a share. Every step goes through Connectome and MemoryBlocks calls on the
 * machine, keyed either by the assistant's sphere key or by the block's own read key.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.auth.SecretKeyFormat
import com.zenmerex.app.core.memory.Connectome
import com.zenmerex.app.core.memory.MemoryBlocks
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** An assistant's memory on its computer, shared into «Мой коннектом», with an area and its undo. */
class MemoryBlocksTest {
    @Test
    fun whatAnAssistantHeardIsSharedIntoTheCommonMemoryAndLitByAnArea() = runBlocking {
        // use closes the machine and then the server, even when a check fails.
        StandInServer("MEM-1").use { server ->
            val (creds, secret) = AuthService.createAccount(server.url, "MEM-1")
            val folder = Files.createTempDirectory("machine").toFile()
            StandInMachine(server.url, SecretKeyFormat.format(secret), folder).use { machine ->
                val client = HappierClient(creds, Files.createTempDirectory("client-cache").toFile())
                try {
                    client.start()
                    // The machine must be active before a chat can be spawned on it.
                    withTimeout(20_000) { client.machines.first { it[machine.id]?.active == true } }
                    val dir = File(folder, "ZenmeRex/assistants/luna").path
                    val sid = client.spawnSession(HappierClient.SpawnRequest(machine.id, dir, "claude", null, null, "default", null))
                    // The second message carries the #здоровье tag that the sensitive check below
                    // relies on.
                    client.enqueue(sid, "Мы с Аней едем в Казань", Delivery.Send)
                    client.enqueue(sid, "Аня лечит зуб у Ольги #здоровье", Delivery.Send)
                    // The computer runs the chat on memory 2.0, so the assistant has a sphere on the map.
                    val key = withTimeout(20_000) { client.sessions.first { s -> s[sid]?.let(Connectome::sphereOf) != null } }
                        .getValue(sid).let { Connectome.sphereOf(it)!! }
                    // Polls every 200 ms, for up to 20 s, until the assistant's graph holds at
                    // least three engrams.
                    val heard = withTimeout(20_000) {
                        var g = Connectome.graph(client, machine.id, key)
                        while (g.engrams.size < 3) { delay(200); g = Connectome.graph(client, machine.id, key) }
                        g
                    }
                    val kazan = heard.engrams.first { it.name == "Казань" }
                    // Engram names are the words as they were said, so the inflected form is the
                    // one looked up.
                    val anya = heard.engrams.first { it.name == "Аней" }

                    val block = MemoryBlocks.create(client, machine.id, MemoryBlocks.FIRST_NAME)
                    // The new block is made readable by the assistant's key, and it is then the
                    // only block listed.
                    val read = MemoryBlocks.setReaders(client, machine.id, block.id, block.readersWith(setOf(key), emptySet()))
                    assertTrue(read.readBy(key))
                    assertEquals(listOf(read), MemoryBlocks.list(client, machine.id))

                    // Something said with a sensitive tag goes only with the person's word.
                    val tooth = Connectome.search(client, machine.id, key, "зуб").first()
                    // Sharing the tagged engram returns Sensitive with its area instead of sharing
                    // it.
                    assertIs<MemoryBlocks.Shared.Sensitive>(MemoryBlocks.share(client, machine.id, block.id, key, tooth.engramId))
                        .also { assertEquals(listOf("здоровье"), it.areas) }
                    // The untagged engram is shared, and the block's common graph then holds only
                    // it.
                    val shared = assertIs<MemoryBlocks.Shared.Done>(MemoryBlocks.share(client, machine.id, block.id, key, kazan.id))
                    val common = Connectome.graph(client, machine.id, read.key)
                    assertEquals(listOf("Казань"), common.engrams.map { it.name })

                    // An own area by meaning takes in what matches, and opening it to the assistant is kept.
                    val areas = MemoryBlocks.saveArea(client, machine.id, block.id, null, "Поездки", listOf(MemoryBlocks.Part.Query("казань")))
                    val trips = areas.areas.single()
                    // The area name comes back in lower case.
                    assertEquals("поездки", trips.name)
                    // The query area takes in exactly what the common graph holds.
                    assertEquals(common.engrams.map { it.id }.toSet(), MemoryBlocks.members(client, machine.id, read.key, trips.id))
                    val opened = MemoryBlocks.setOpen(client, machine.id, block.id, key, MemoryBlocks.DEFAULT_OPEN + trips.id)
                    // The open list reads back as the default areas plus the new one, in that
                    // order.
                    assertEquals("видит: личное, работа, дом, люди, поездки", MemoryBlocks.openWords(opened.openTo(key), opened.areas, opened.sensitive, opened.own))
                    // The same name with surrounding spaces is refused as NameTaken.
                    assertIs<MemoryBlocks.NameTaken>(runCatching { MemoryBlocks.saveArea(client, machine.id, block.id, null, " поездки ", emptyList()) }.exceptionOrNull())

                    // The share is an edit of the assistant's memory, and undoing it takes it back out.
                    assertEquals(shared.editId, Connectome.edits(client, machine.id, key).first().id)
                    // After the undo the common graph is empty, while the assistant's own memory
                    // still has the engram that was never shared.
                    Connectome.edit(client, machine.id, key, "undo", shared.editId)
                    assertTrue(Connectome.graph(client, machine.id, read.key).engrams.isEmpty())
                    assertTrue(Connectome.graph(client, machine.id, key).engrams.any { it.id == anya.id })
                } finally {
                    client.stop()
                }
            }
        }
    }
}
