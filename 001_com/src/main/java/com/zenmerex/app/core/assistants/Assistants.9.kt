package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getStr
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object Assistants {
    /** Core items that the app writes into the «## Ядро» section. */
    private val INSERTED_CORE: List<String>

    fun agentsSectionDone(settings: JsonObject?, key: String): Boolean =
        getArr(settings["homeagentAssistantsV1"]["agentsSectionDone"])?.any { getStr(it) == key } ?: false

    fun withAgentsSectionDone(settings: JsonObject, key: String): JsonObject =
        withDone(settings, "agentsSectionDone", key)

    private fun withDone(settings: JsonObject, field: String, key: String): JsonObject {
        // A missing or non-object entry starts empty, and the map copy keeps the key order of the
        // stored object.
        val mine = LinkedHashMap(settings["homeagentAssistantsV1"] as? JsonObject ?: JsonObject(emptyMap()))
        // Dropping any earlier copy before appending keeps each key once and moves it to the end.
        val keys = ((mine[field] as? JsonArray) ?: emptyList())
            .filter { getStr(it) != key } + JsonPrimitive(key)
        mine["v"] = JsonPrimitive(1)
        mine[field] = JsonArray(keys)
        return JsonObject(LinkedHashMap(settings).also { it["homeagentAssistantsV1"] = JsonObject(mine) })
    }

    /** The same file as [text] without the inserted core items in the «## Ядро» section,
     *  or null when the section is missing or doesn't hold every inserted item. */
    fun withoutInsertedCore(text: String): String? {
        // Work on "\n" lines and restore CRLF at the end so Windows files keep their line endings.
        val crlf = text.contains("\r\n")
        val lines = text.replace("\r\n", "\n").split("\n")
        val head = lines.indexOfFirst { it.trimEnd() == "## Ядро" }
        if (head < 0) return null
        // Only level-1 and level-2 headings end the section, so "### " subheadings stay inside it.
        val end = ((head + 1) until lines.size).firstOrNull {
            lines[it].startsWith("## ") || lines[it].startsWith("# ")
        } ?: lines.size
        val body = lines.subList(head + 1, end)
        val found = coreBlocksOf(body)
            .filter { body.slice(it).joinToString("\n") { line -> line.trimEnd() } in INSERTED_CORE }
        val names = found.map { block -> body.slice(block).joinToString("\n") { line -> line.trimEnd() } }
        // Every inserted item must appear at least once; duplicates count once but all copies are
        // cut.
        if (names.toSet().size < INSERTED_CORE.size) return null

        val cut = found.flatMap { it.toList() }.toSet()
        val left = body.filterIndexed { i, _ -> i !in cut }
        // When only blank lines remain, the heading goes too, so no empty section is left.
        val kept = if (left.all { it.isBlank() }) {
            lines.subList(0, head) + lines.subList(end, lines.size)
        } else {
            lines.subList(0, head + 1) + left + lines.subList(end, lines.size)
        }
        val cleaned = withWorkRules(kept.joinToString("\n")).replace(
            "  разговор может продолжиться в свежем контексте, где из прошлого будут только ядро, этот файл и последние реплики.",
            "  разговор может продолжиться в свежем контексте, где из прошлого будут только твой характер, этот файл и последние реплики."
        )
        return (if (crlf) cleaned.replace("\n", "\r\n") else cleaned)
    }

    /** True when the file has a «## Ядро» section that isn't just the inserted core. */
    fun hasOwnCore(text: String): Boolean =
        text.replace("\r\n", "\n").lines().any { it.trimEnd() == "## Ядро" } && withoutInsertedCore(text) == null

    fun withoutInsertedCore(files: Map<String, String>): Map<String, String> {
        // Nothing changes unless CLAUDE.md exists and its core is only the inserted items; files
        // without that core are left out of the result.
        val claude = files["CLAUDE.md"] ?: return emptyMap()
        if (hasOwnCore(claude)) return emptyMap()
        return files.mapNotNull { (file, text) -> withoutInsertedCore(text)?.let { file to it } }.toMap()
    }

    /** Line ranges of "- " items together with their indented, non-blank continuation lines. */
    private fun coreBlocksOf(body: List<String>): List<IntRange> {
        val out = ArrayList<IntRange>()
        var i = 0
        while (i < body.size) {
            if (!body[i].startsWith("- ")) {
                i++
                continue
            }
            var j = i + 1
            // An item runs on through lines indented by two spaces; a blank line ends it.
            while (j < body.size && body[j].startsWith("  ") && !body[j].isBlank()) j++
            out.add(i until j)
            i = j
        }
        return out
    }

    /** Puts the work rules section before the agents or memory section, or at the end. */
    private fun withWorkRules(text: String): String {
        val lines = text.lines()
        if (lines.any { it.trimEnd() == "## Рабочие правила ZenmeRex" }) return text
        // «## Агенты и поручения» wins over «## Память» even when it comes later in the file.
        val at = listOf("## Агенты и поручения", "## Память").firstNotNullOfOrNull { h ->
            lines.indexOfFirst { it.trim() == h }.takeIf { it >= 0 }
        }
        val section = workRulesSection()
        return if (at != null) {
            lines.take(at).joinToString("\n") + "\n" + section + lines.drop(at).joinToString("\n")
        } else {
            text.trimEnd() + "\n\n" + section.trimEnd() + "\n"
        }
    }

    /** Lines of the «## Кто ты» section, heading included; headings inside code fences don't count. */
    private fun characterRange(lines: List<String>): IntRange? {
        var fenced = false
        var start = -1
        for ((i, raw) in lines.withIndex()) {
            // The fence line itself flips the state, so headings between fences are ignored.
            if (raw.trim().startsWith("```")) fenced = !fenced
            if (!fenced) {
                if (start < 0 && raw.trim() == "## Кто ты") {
                    start = i
                    continue
                }
                if (start >= 0 && raw.startsWith("## ")) return start until i
            }
        }
        return if (start >= 0) start until lines.size else null
    }

    fun characterOf(markdown: String): String? {
        val lines = markdown.lines()
        val r = characterRange(lines) ?: return null
        return lines.subList(r.first + 1, r.last + 1).joinToString("\n").trim()
    }

    fun withCharacter(markdown: String, about: String): String? {
        val lines = markdown.lines()
        val r = characterRange(lines) ?: return null
        val rest = lines.subList(r.last + 1, lines.size)
        // With ["## Кто ты", "old", "## X"] and about "new", this gives "## Кто ты\n\nnew\n\n##
        // X".
        return (lines.subList(0, r.first + 1) + "" + about.trim().lines() +
            (if (rest.isEmpty()) emptyList() else listOf("") + rest)).joinToString("\n")
    }
}
