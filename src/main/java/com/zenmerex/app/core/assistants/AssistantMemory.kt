package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.RemotePath
import com.zenmerex.app.core.sync.HappierClient
import java.security.MessageDigest

/**
 * An assistant's memory: a notebook directory holding `INDEX.md` plus one markdown file per fact.
 *
 * Facts are read whole together with a SHA-256 token of their bytes. Saves write back against
 * that token, so a concurrent edit is detected rather than overwritten, and deletes also remove
 * the fact's line from `INDEX.md`.
 */
object AssistantMemory {

    /** One fact file. [text] is the whole file; [hash] is its token for compare‑and‑swap writes. */
    data class Fact(val file: String, val path: String, val text: String, val hash: String) {
        /**
         * Front matter is reparsed on every access.
         */
        val fields: Map<String, String> get() = frontMatter(text).first
        val body: String get() = frontMatter(text).second
        /** First non-empty body line with heading marks stripped, else the file name without `.md`. */
        val title: String get() =
            body.lineSequence().map { it.trim().removePrefix("#").trim() }.firstOrNull { it.isNotEmpty() }
                ?: file.removeSuffix(".md")
        val category: String? get() = fields["category"]?.takeIf { it.isNotBlank() }
    }

    /* ------------------------------------------------------------------ pure notebook rules */

    /** A notebook page: any `*.md` file other than the index. */
    private fun isNotebookFile(e: HappierClient.FsEntry) =
        !e.isDir && e.name.endsWith(".md", true) && !e.name.equals(INDEX, true)

    /**
     * Drop every line of an `INDEX.md` that links to [file], leaving all other lines untouched.
     * `null` when no line referenced it.
     */
    fun indexWithout(index: String, file: String): String? {
        // Matches only link targets such as "](x.md)" or "]( ./x.md )". Escaping makes dots in the
        // file name literal.
        val needle = Regex("""\]\(\s*(\./)?${Regex.escape(file)}\s*\)""")
        val lines = index.lines()
        val kept = lines.filterNot { needle.containsMatchIn(it) }
        // Null means nothing matched, so callers skip the write. Rejoining with "\n" turns CRLF
        // endings into LF.
        return if (kept.size == lines.size) null else kept.joinToString("\n")
    }

    /* ------------------------------------------------------------------ live daemon I/O */

    /** The notebook's root: [memory] under [assistantDir]. */
    fun memoryDir(assistantDir: String, memory: String = "memory"): String =
        RemotePath.join(assistantDir, memory)

    /** Every fact in the notebook at [machineId]/[dir], newest first, each read whole with its hash. */
    suspend fun list(
        client: HappierClient, machineId: String, dir: String, memory: String = "memory",
    ): List<Fact> {
        val root = memoryDir(dir, memory)
        // Subdirectories are searched only when the notebook name is not the default "memory".
        return notebookFiles(root, memory != "memory") { client.fsList(machineId, it) }
            .map { (rel, entry) ->
                val bytes = client.fsRead(machineId, entry.path)
                Fact(rel, entry.path, bytes.decodeToString(), sha256(bytes))
            }
    }

    /** Just the number of facts, without reading their contents. */
    suspend fun count(
        client: HappierClient, machineId: String, dir: String, memory: String = "memory",
    ): Int = notebookFiles(memoryDir(dir, memory), memory != "memory") { client.fsList(machineId, it) }.size

    /**
     * The file-selection rule every read path shares: the root's own pages plus, when [tree] is
     * set, the pages under `facts/` and `entities/`. Newest first by modification time.
     */
    suspend fun notebookFiles(
        root: String, tree: Boolean, list: suspend (String) -> List<HappierClient.FsEntry>,
    ): List<Pair<String, HappierClient.FsEntry>> {
        val own = list(root).filter { isNotebookFile(it) }.map { it.name to it }
        val tree2 = if (!tree) emptyList()
        else listOf("facts", "entities").flatMap { sub ->
            notebookFilesUnder(list, RemotePath.join(root, sub), "$sub/", TREE_DEPTH)
        }
        // Entries with no modification time sort as 0, so they come last.
        return (own + tree2).sortedByDescending { it.second.modified ?: 0L }
    }

    /**
     * Save an edit to [fact], writing [text] only if the file is still at [Fact.hash]
     * (compare‑and‑swap, so a change made underneath is rejected instead of overwritten).
     */
    suspend fun save(client: HappierClient, machineId: String, fact: Fact, text: String): Fact {
        val bytes = text.encodeToByteArray()
        client.fsWrite(machineId, fact.path, bytes, expectedHash = fact.hash)
        // The new token is computed from the bytes just written, so the next save compares against
        // this write.
        return fact.copy(text = text, hash = sha256(bytes))
    }

    /**
     * Delete [fact] and drop its line from `INDEX.md`. The index part is best‑effort: an
     * unreadable index or one without the fact's line is left alone.
     */
    suspend fun delete(client: HappierClient, machineId: String, dir: String, fact: Fact, memory: String = "memory") {
        client.fsDelete(machineId, fact.path, recursive = false)
        val idxPath = RemotePath.join(memoryDir(dir, memory), INDEX)
        // By now the fact file is already deleted. A missing or unreadable index just ends the
        // call.
        val idx = runCatching { client.fsRead(machineId, idxPath) }.getOrNull() ?: return
        indexWithout(idx.decodeToString(), fact.file)?.let {
            // The token is taken from the bytes just read, so the write only succeeds if the index
            // is unchanged since that read.
            client.fsWrite(machineId, idxPath, it.encodeToByteArray(), expectedHash = sha256(idx))
        }
    }

    /**
     * Notebook pages below [at], named relative to the notebook root via [rel]. Descends into
     * subdirectories up to [depth] more levels; an unreadable directory contributes nothing.
     */
    private suspend fun notebookFilesUnder(
        list: suspend (String) -> List<HappierClient.FsEntry>, at: String, rel: String, depth: Int = TREE_DEPTH,
    ): List<Pair<String, HappierClient.FsEntry>> {
        // A missing `facts/` or `entities/` yields nothing instead of failing the listing.
        val entries = runCatching { list(at) }.getOrDefault(emptyList())
        val out = mutableListOf<Pair<String, HappierClient.FsEntry>>()
        for (e in entries) {
            when {
                // With TREE_DEPTH 4, pages in facts/a/b/c/d/ are listed, but directories below
                // that are not entered.
                e.isDir && depth > 0 -> out += notebookFilesUnder(list, e.path, "$rel${e.name}/", depth - 1)
                !e.isDir && isNotebookFile(e) -> out += (rel + e.name) to e
            }
        }
        return out
    }

    /**
     * Split `---`-delimited front matter from the body. No block, or an unterminated one, yields
     * empty fields and the whole trimmed text as body.
     */
    fun frontMatter(text: String): Pair<Map<String, String>, String> {
        val lines = text.lines()
        if (lines.firstOrNull()?.trim() != "---") return emptyMap<String, String>() to text.trim()
        // Index is relative to lines[1], so the closing `---` sits at lines[end + 1]. For "---\na:
        // b\n---\nbody", end = 1, fields come from lines[1..1] and the body from lines[3] on.
        val end = lines.drop(1).indexOfFirst { it.trim() == "---" }
        if (end < 0) return emptyMap<String, String>() to text.trim()
        val fields = lines.subList(1, end + 1).mapNotNull { line ->
            val colon = line.indexOf(':')
            // The key ends at the first colon, so values may contain colons. Lines with no colon,
            // or starting with one, are skipped. With a repeated key, toMap keeps the last value.
            if (colon <= 0) null else line.substring(0, colon).trim() to line.substring(colon + 1).trim()
        }.toMap()
        return fields to lines.drop(end + 2).joinToString("\n").trim()
    }

    const val INDEX = "INDEX.md"
    const val DIR = "memory"
    /** Subdirectory levels searched below `facts/` and `entities/`. */
    private const val TREE_DEPTH = 4

    /** Lowercase‑hex SHA‑256, used as the compare‑and‑swap token for file writes. */
    fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
