/*
 * Tests ChatNormalizer.normalize on raw agent rows. Text parts become AgentText items carrying the
 * file references found in their links. tool_use parts become Tool items keyed by call id. Parts
 * or rows of the wrong JSON shape are skipped.
 */
package com.zenmerex.app.core.model

import com.zenmerex.app.core.crypto.HJson
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.jsonObject

class ChatNormalizerJsonTest {
    /**
     * The row's id and both numbers are derived from seq, so each row differs.
     */
    private fun row(seq: Long, json: String) =
        RawMessage("r$seq", seq, null, null, 1_000L * seq, 1_000L * seq, HJson.parseToJsonElement(json).jsonObject)

    @Test
    fun agentOutputReadsTextRefsAndToolCalls() {
        // An image path, a file URL with an escaped space and a web link in one text.
        val text = "Готово: ![график](out/chart.png), [отчёт](file:///home/u/report%20q1.pdf), [сайт](https://x.example)"
        val items = ChatNormalizer.normalize(
            listOf(
                row(
                    1,
                    """{"role":"agent","content":{"type":"output","data":{"type":"assistant","message":{"content":[
                        {"type":"text","text":${HJson.encodeToString(String.serializer(), text)}},
                        {"type":"tool_use","id":"c1","name":"Bash","input":{"command":"ls"}},
                        {"type":"text","text":42}
                    ]}}}}""",
                ),
                // Not an object where content is expected: the row is skipped, not a crash.
                row(2, """{"role":"agent","content":"oops"}"""),
            ),
        )
        val agentTexts = items.filterIsInstance<ChatItem.AgentText>()
        // The number in place of a text is not read as text.
        assertEquals(listOf(text), agentTexts.map { it.text })
        // The relative image path is kept, the file URL becomes a decoded local path with %20
        // turned into a space, and the https link gives no reference.
        assertEquals(listOf("out/chart.png", "/home/u/report q1.pdf"), agentTexts.single().refs)
        assertEquals(listOf("c1"), items.filterIsInstance<ChatItem.Tool>().map { it.callId })
    }
}
