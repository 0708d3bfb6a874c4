/*
 * Turns an assistant's tool calls into Receipt records and then into short Russian status text.
 * call maps a tool name and its input to a Pending Receipt, or to null for tools it does not
 * track. result folds the tool's output into that Receipt as Done, Failed or Unclear, and
 * interrupted marks one whose answer never came. status, headline, doubt, why and facts then
 * render a Receipt as text without changing it. Each step returns a copy of the immutable Receipt,
 * and the object holds only constant lookup tables, with no mutable state.
 */
package com.zenmerex.app.core.model

import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.core.model.Receipts.State.Done
import com.zenmerex.app.core.model.Receipts.State.Failed
import com.zenmerex.app.core.model.Receipts.State.Interrupted
import com.zenmerex.app.core.model.Receipts.State.Pending
import com.zenmerex.app.core.model.Receipts.State.Unclear
import com.zenmerex.app.core.tasks.TaskItem
import com.zenmerex.app.core.tasks.TaskResolution
import com.zenmerex.app.core.tasks.TaskStatus
import com.zenmerex.app.core.text.ruPlural
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

object Receipts {
    /**
     * Caps how many Found items a read keeps. The Receipt's count still reports the full size: 45
     * search hits give at most 30 Found and a count of 45.
     */
    const val FOUND_MAX = 30

    /**
     * The kind is fixed by call from the tool name and picks the branch taken in result and
     * status. MemoryEditList has no tool of its own: call produces it for an undo that has no id.
     */
    enum class Kind {
        MemoryRecord,

        MemoryNote,
        MemoryNoteChange,

        PlaneTask,
        PlaneTaskChange,

        MemorySearch,

        MemoryWindow,
        MemoryBrowse,

        MemoryNoteRead,
        MemoryNoteList,

        MemoryEdit,
        MemoryUndo,

        MemoryEditList,

        TaskCreate,
        TaskChange,
        TaskNote,
        TaskClose,
    }

    /**
     * One displayed line from a read. atMs stays 0 when the source carries no creation time, and
     * what holds an optional label such as a kind word or an episode count.
     */
    data class Found(
        val text: String,

        val atMs: Long = 0,

        val what: String? = null,
    )

    /**
     * Task details gathered from a task tool's input by taskCall and later overwritten from the
     * answer in result. fields names only the editable keys that were present in the update input.
     */
    data class TaskFacts(
        val id: String? = null,
        val label: String? = null,
        val to: String? = null,
        val fields: List<String> = emptyList(),
        val note: String? = null,
        val resolution: String? = null,
        val evidence: List<String> = emptyList(),
        val plane: String? = null,
        val doneWhen: String? = null,
    )

    data class TaskStart(
        val ref: String,

        val id: String? = null,
        val label: String? = null,

        val linked: Boolean? = null,
        val warning: String? = null,
    ) {
        /**
         * Prefers the label set from the answer and otherwise falls back to one that TaskItem
         * derives from ref.
         */
        val shownLabel: String?
            get() = label ?: TaskItem.parseLabel(ref)?.let { TaskItem.label(it) }

        companion object {
            /**
             * Returns null when taskId is missing or blank after trimming, so only a real
             * reference starts a TaskStart.
             */
            fun of(args: JsonElement?): TaskStart? =
                args.get("taskId").str?.trim()?.takeIf { it.isNotEmpty() }?.let { TaskStart(it) }

            /**
             * Without a zenmerexTask object in the answer, the start is returned unchanged. Only
             * an explicit linked=false takes the warning branch and keeps the old label. A missing
             * or true linked flag is treated as linked and takes the label from "task".
             */
            fun answered(s: TaskStart, answer: JsonObject?): TaskStart {
                val h = answer?.get("zenmerexTask").obj ?: return s
                return if (h["linked"].bool == false) {
                    s.copy(
                        id = h["id"].str ?: s.id,
                        linked = false,
                        warning = h["warning"].str,
                    )
                } else {
                    s.copy(
                        id = h["id"].str ?: s.id,
                        label = h["task"].str ?: s.label,
                        linked = true,
                    )
                }
            }
        }
    }

    /**
     * A Receipt starts Pending from call. result moves it to Done, Failed or Unclear, and
     * interrupted moves a still-Pending one to Interrupted. Interrupted and Unclear together count
     * as unconfirmed.
     */
    enum class State {
        Pending,

        Done,
        Failed,

        Interrupted,

        Unclear,
    }

    /**
     * asked is the kind the assistant requested and kept is the kind the memory actually stored.
     * count is the total the source reported, while found holds at most FOUND_MAX entries. more is
     * set when a window read was truncated.
     */
    data class Receipt(
        val kind: Kind,
        val subject: String? = null,

        val asked: String? = null,
        val state: State = State.Pending,
        val kept: String? = null,
        val id: String? = null,
        val saidBy: String? = null,
        val note: String? = null,
        val version: Long? = null,

        val error: String? = null,
        val project: String? = null,

        val found: List<Found> = emptyList(),

        val count: Int? = null,

        val more: Boolean = false,
        val task: TaskFacts? = null,
    ) {
        /**
         * True only for a finished write whose stored kind differs from the requested one, for
         * example asked "rule" and kept "fact". why and the MemoryRecord status use it.
         */
        val downgraded: Boolean get() = state == Done && asked != null && kept != null && asked != kept

        val memory: Boolean
            get() = kind == Kind.MemoryRecord || kind == Kind.MemoryNote ||
                kind == Kind.MemoryNoteChange || kind == Kind.MemoryEdit ||
                kind == Kind.MemoryUndo

        fun isTask(): Boolean = task != null

        val unconfirmed: Boolean get() = state == Interrupted || state == Unclear

        /**
         * READS, not readTools, decides this, so MemoryEditList, which is created from an undo,
         * also counts as a read.
         */
        val read: Boolean get() = kind in READS
    }

    /**
     * Tool names handled as plain reads by call. Their Receipts take their subject from read(kind,
     * input).
     */
    private val readTools: Map<String, Kind> = mapOf(
        "memory_search" to Kind.MemorySearch,
        "memory_get_window" to Kind.MemoryWindow,
        "memory_browse" to Kind.MemoryBrowse,
        "memory_note_get" to Kind.MemoryNoteRead,
        "memory_note_list" to Kind.MemoryNoteList,
    )

    private val READS: Set<Kind> = setOf(
        Kind.MemorySearch,
        Kind.MemoryWindow,
        Kind.MemoryBrowse,
        Kind.MemoryNoteRead,
        Kind.MemoryNoteList,
        Kind.MemoryEditList,
    )

    /**
     * Both edit tool names map to one MemoryEdit kind. Only the undo kind keeps the id from the
     * input.
     */
    private val editTools: Map<String, Kind> = mapOf(
        "memory_world_edit" to Kind.MemoryEdit,
        "memory_record_edit" to Kind.MemoryEdit,
        "memory_edit_undo" to Kind.MemoryUndo,
    )

    /**
     * Reads that arrive wrapped in action_execute, keyed by actionId. Their real arguments sit
     * under "input".
     */
    private val readActions: Map<String, Kind> = mapOf(
        "memory.search" to Kind.MemorySearch,
        "memory.get_window" to Kind.MemoryWindow,
    )

    private val memoryTools: Map<String, Kind> = mapOf(
        "memory_write" to Kind.MemoryRecord,
        "memory_note_create" to Kind.MemoryNote,
        "memory_note_update" to Kind.MemoryNoteChange,
    )
    /**
     * Task tools go to taskCall. Which of the three names is used decides the Kind there.
     */
    private val taskTools = setOf("task_create", "task_update", "task_event")

    private val planeTools: Map<String, Kind> = mapOf(
        "create_work_item" to Kind.PlaneTask,
        "create_issue" to Kind.PlaneTask,
        "update_work_item" to Kind.PlaneTaskChange,
        "update_issue" to Kind.PlaneTaskChange,
    )

    /**
     * Accepts server names such as "plane", "makeplane", "plane-mcp" and "plane_mcp_server", after
     * split has lowercased them.
     */
    private val planeServer = Regex("^(make)?plane([-_]mcp)?([-_]server)?$")

    /**
     * A project key like "ENG": an uppercase letter followed by uppercase letters or digits.
     * readableId adds a dash and a number, as in "ENG-42".
     */
    private val projectKey = Regex("^[A-Z][A-Z0-9]*$")
    private val readableId = Regex("^[A-Z][A-Z0-9]*-\\d+$")

    // "mcp__server__tool" or "server__tool" -> (server, tool); anything else has no server.
    private fun split(toolName: String): Pair<String?, String> {
        // Worked examples: "mcp__a__b__write" gives server "a__b" and tool "write", "srv__write"
        // gives ("srv", "write"), and "x__y__z" without the mcp prefix gives no server and the
        // whole lowercased name as the tool.
        val segments = toolName.split("__")
        return when {
            segments.size >= 3 && segments[0].equals("mcp", ignoreCase = true) ->
                segments.subList(1, segments.size - 1).joinToString("__").lowercase() to segments.last().lowercase()
            segments.size == 2 -> segments[0].lowercase() to segments[1].lowercase()
            else -> null to toolName.lowercase()
        }
    }

    /**
     * Tools are tried in a fixed order: memory writes, plain reads, edits, wrapped reads, task
     * tools, then plane tools. Memory and task tools count only with no server or the one named
     * server, and plane tools only on a server matching planeServer. Anything else returns null,
     * and the call is not tracked.
     */
    fun call(toolName: String, input: JsonElement?): Receipt? {
        val (server, tool) = split(toolName)
        if (server == null || server == "happier") {
            memoryTools[tool]?.let { kind ->
                return when (kind) {
                    Kind.MemoryRecord ->
                        Receipt(
                            kind,
                            subject = input.get("text").str?.trim(),
                            asked = input.get("kind").str,
                        )

                    Kind.MemoryNote -> Receipt(kind, subject = input.get("title").str?.trim())
                    else -> Receipt(kind, subject = input.get("title").str?.trim(), id = input.get("id").str)
                }
            }
            // read(kind, input) only extracts a subject. Found items are filled later by result.
            readTools[tool]?.let { return read(it, input) }
            editTools[tool]?.let { kind ->
                // Undo without an id means "show the edits".
                if (kind == Kind.MemoryUndo && input.get("id").str.isNullOrBlank()) return Receipt(Kind.MemoryEditList)
                // A blank reason becomes null, so headline does not quote an empty string.
                val note = input.get("reason").str?.trim()?.takeIf { it.isNotBlank() }
                val id = input.get("id").str
                return Receipt(
                    kind,
                    subject = note,
                    id = if (kind == Kind.MemoryUndo) id else null,
                )
            }
            if (tool == "action_execute") {
                // An unknown actionId leaves lane null and the call falls through to the later
                // checks, which end in null for action_execute.
                val lane = input.get("actionId").str?.let(readActions::get)
                if (lane != null) return read(lane, input.get("input"))
            }
        }
        if ((server == null || server == "happier") && tool in taskTools) return taskCall(tool, input)
        // split lowercases the server, so the planeServer check ignores case.
        if (server != null && planeServer.matches(server)) {
            planeTools[tool]?.let { kind ->
                val name = input.get("name").str ?: input.get("issue_data").get("name").str
                    ?: input.get("data").get("name").str ?: input.get("title").str
                // A project or id that does not fit the strict patterns is dropped rather than
                // shown. In that case result builds the number from the answer instead.
                val project = (input.get("project_identifier").str ?: input.get("project").str)?.trim()
                    ?.takeIf { it.matches(projectKey) }
                val id = (input.get("identifier").str ?: input.get("work_item_identifier").str)
                    ?.takeIf { it.matches(readableId) }
                return Receipt(kind, subject = name?.trim(), id = id, project = project)
            }
        }
        return null
    }

    private fun read(kind: Kind, input: JsonElement?): Receipt {
        val subject = when (kind) {
            // A search query may be nested as query.query or given as a plain query string; the
            // nested form wins. The subject becomes null when it is blank after trimming.
            Kind.MemorySearch -> (input.get("query").get("query").str ?: input.get("query").str)?.trim()
            Kind.MemoryBrowse ->
                (input.get("period").str ?: input.get("episode").str ?: input.get("entity").str)?.trim()
            else -> null
        }?.takeIf { it.isNotBlank() }
        return Receipt(kind, subject = subject)
    }

    private fun taskLabel(ref: String?): String? = TaskItem.parseLabel(ref)?.let { TaskItem.label(it) }

    private fun taskCall(tool: String, input: JsonElement?): Receipt {
        if (tool == "task_create") {
            // The plane value is uppercased so facts shows it in one form whatever case the input
            // used.
            val plane = input.get("plane").str?.trim()?.uppercase()
            val doneWhen = input.get("doneWhen").str?.trim()
            return Receipt(
                Kind.TaskCreate,
                subject = input.get("title").str?.trim(),
                task = TaskFacts(plane = plane, doneWhen = doneWhen),
            )
        }
        if (tool == "task_event") {
            return Receipt(
                Kind.TaskNote,
                subject = input.get("text").str?.trim(),
                task = TaskFacts(label = taskLabel(input.get("id").str)),
            )
        }
        // Everything left here is task_update. A status of "closed" makes it TaskClose and is the
        // only case that keeps a resolution.
        val to = input.get("status").str
        val label = taskLabel(input.get("id").str)
        val note = input.get("note").str?.trim()?.takeIf { it.isNotBlank() }
        // Records which editable keys were sent at all, whatever their values. status uses an
        // empty list to show a pure status change.
        val fields = listOf("title", "brief", "doneWhen", "plane", "parentId")
            .filter { input.obj?.containsKey(it) == true }
        val resolution = if (to == "closed") input.get("resolution").str else null
        // Non-string evidence entries are skipped instead of failing.
        val evidence = (input.get("evidence").arr ?: emptyList()).mapNotNull { it.str }
        val facts = TaskFacts(
            label = label, to = to, fields = fields, note = note,
            resolution = resolution, evidence = evidence,
        )
        return Receipt(if (to == "closed") Kind.TaskClose else Kind.TaskChange, task = facts)
    }

    fun result(r: Receipt, output: JsonElement?, isError: Boolean): Receipt {
        // Read answers are parsed by readObject and other answers go through
        // Delegations.resultObject. Only when that gives nothing is the raw output object used,
        // and then only if it has neither a content nor a text key.
        val lane = if (r.read) readObject(output) else Delegations.resultObject(output)
        val o = lane ?: output.obj?.takeIf { it["content"] == null && it["text"] == null }

        // For a read, not_found is handled before the error check and means an empty result (Done
        // with count 0) rather than a failure.
        if (r.read && o?.get("errorCode").str == "not_found") return r.copy(state = Done, count = 0)

        // Any one signal marks failure: the caller's isError flag, an errorCode, or ok=false.
        if (isError || o?.get("errorCode") != null || o?.get("ok").bool == false) {
            // Task errors always get a fixed phrase. Other errors use errorWords, and when that
            // yields null or there is no object, the first line of the output text is used, cut to
            // 200 characters. A blank result becomes the generic "ошибка".
            val why = o?.let {
                if (r.isTask()) taskErrorWords(it["errorCode"].str)
                else errorWords(it["errorCode"].str, it["error"].str ?: it["errorMessage"].str)
            }
                ?: extractText(output)?.trim()?.lineSequence()?.firstOrNull()?.take(200)
            return r.copy(state = Failed, error = why?.takeIf { it.isNotBlank() } ?: "ошибка")
        }
        if (r.read) {
            // read(r, o) always returns a Receipt, so a read ends Unclear only when no answer
            // object could be found.
            val found = o?.let { read(r, it) }
            return found ?: r.copy(state = Unclear)
        }
        val task = r.task
        if (task != null) {
            val id = o?.get("id").str
            val label = o?.get("number").str
            // A task answer counts as confirmed only if it carries both an id and a number.
            if (id == null || label == null) return r.copy(state = Unclear)
            val closed = o.get("closed").obj
            // A close is confirmed only by a closed status together with the closing details.
            val closedForReason = r.kind == Kind.TaskClose &&
                (o.get("status").str != "closed" || closed == null)
            if (closedForReason) return r.copy(state = Unclear, task = task.copy(id = id, label = label))
            // Answer values win and the input-side facts fill the gaps. For a close, resolution
            // and evidence come from the closed object.
            return r.copy(
                subject = r.subject ?: o.get("title").str,
                state = Done,
                task = task.copy(
                    id = id,
                    label = label,
                    to = o.get("status").str ?: task.to,
                    resolution = closed?.get("resolution").str ?: task.resolution,
                    evidence = closed?.get("evidence").arr?.mapNotNull { it.str } ?: task.evidence,
                    plane = o.get("plane").str ?: task.plane,
                    doneWhen = o.get("doneWhen").str ?: task.doneWhen,
                ),
            )
        }
        if (r.kind == Kind.MemoryEdit || r.kind == Kind.MemoryUndo) {
            // An edit or undo is confirmed only by an id in the answer. A non-blank summary from
            // the answer replaces the reason used as the subject.
            val id = o?.get("id").str ?: return r.copy(state = Unclear)
            return r.copy(
                subject = o.get("summary").str?.trim()?.takeIf { it.isNotBlank() } ?: r.subject,
                state = Done,
                id = id,
                note = o.get("note").str,
            )
        }
        // Non-memory writes such as the plane kinds get a readable number. An identifier like
        // "ENG-42" is taken as it is. Otherwise project "ENG" and sequence 42 give "ENG-42", and a
        // sequence alone gives "№42".
        if (!r.memory) {
            val seq = o?.get("sequence_id").long ?: o?.get("sequenceId").long
            val project = o?.get("project_detail")?.get("identifier").str
                ?: o?.get("project")?.get("identifier").str
                ?: o?.get("project_identifier").str ?: r.project
            val number = o?.get("identifier").str?.takeIf { it.matches(readableId) }
                ?: if (project != null && seq != null) "$project-$seq"
                else seq?.let { "№$it" }
            // Unclear only when neither a number nor a raw id came back. A raw id alone still
            // confirms, but then the input id is kept for display.
            if (number == null && o?.get("id").str == null) return r.copy(state = Unclear)
            return r.copy(subject = r.subject ?: o?.get("name").str, state = Done, id = number ?: r.id)
        }
        // Memory writes need an id. kept records the kind the memory actually stored, which feeds
        // downgraded.
        val id = o?.get("id").str ?: return r.copy(state = Unclear)
        return r.copy(
            state = Done, kept = o.get("kind").str, id = id,
            saidBy = o.get("said_by").str, note = o.get("note").str,
            version = o.get("version").long,
        )
    }

    private fun readObject(output: JsonElement?): JsonObject? {
        output.obj?.let {
            // An object that already has any of the answer keys v, hits, snippets or errorCode is
            // used directly.
            if (it["v"] != null || it["hits"] != null || it["snippets"] != null || it["errorCode"] != null) return it
        }
        // Otherwise the text pulled out by extractText must start with "{" and parse as JSON. A
        // parse failure gives null instead of throwing.
        val text = extractText(output)?.trim() ?: return null
        if (!text.startsWith("{")) return null
        return runCatching { HJson.parseToJsonElement(text).obj }.getOrNull()
    }

    /**
     * Note and edit-list kinds are served by readNotes. Search, window and browse fall through to
     * the when below.
     */
    private fun read(r: Receipt, o: JsonObject): Receipt = readNotes(r, o) ?: when (r.kind) {
        Kind.MemorySearch -> {
            // Hits and talk entries are merged before capping. count reports the merged size, not
            // the number kept.
            val hits = (o["hits"].arr ?: emptyList()) + (o["talk"].arr ?: emptyList())
            val found = hits.take(FOUND_MAX).mapNotNull { h ->
                val text = h.get("summary").str ?: return@mapNotNull null
                val line = talkLine(text).takeIf(String::isNotBlank) ?: return@mapNotNull null
                val whose = h.get("personMemory").get("name").str?.let { "из памяти «$it»" }
                // Example: kind "fact" with a person memory named N gives "факт · из памяти «N»".
                // With neither part, what is null.
                val what = listOfNotNull(unitWord(h.get("kind").str), whose).joinToString(" · ").takeIf(String::isNotBlank)
                Found(line, atMs = h.get("createdAtFromMs").long ?: 0L, what = what)
            }
            r.copy(state = Done, found = found, count = hits.size)
        }
        Kind.MemoryWindow -> {
            val snippets = o["snippets"].arr ?: emptyList()
            // more is set whenever truncated.nextSeqFrom is present, and readStatus then adds a
            // "not everything" note.
            val more = o["truncated"].get("nextSeqFrom").long != null
            val found = snippets.take(FOUND_MAX).mapNotNull { m ->
                val line = m.get("text").str?.let(::talkLine).orEmpty()
                if (line.isBlank()) return@mapNotNull null
                Found(line, atMs = m.get("createdAtFromMs").long ?: 0L)
            }
            r.copy(state = Done, found = found, count = snippets.size, more = more)
        }
        else -> {
            // Browse answers come either as months with episode counts or as a single text
            // synopsis. With neither, found is empty and count is 0.
            val months = o["months"].arr
            val found = if (months != null) {
                months.mapNotNull { m ->
                    val month = m.get("month").str ?: return@mapNotNull null
                    val episodes = m.get("episodes").long?.let { "$it ${ruPlural(it, "эпизод", "эпизода", "эпизодов")}" }
                    Found(month, what = episodes)
                }
            } else {
                val synopsis = o["text"].str?.trim()?.takeIf(String::isNotEmpty)
                listOfNotNull(synopsis?.let { Found(it) })
            }
            r.copy(state = Done, found = found, count = found.size)
        }
    }

    private fun readNotes(r: Receipt, o: JsonObject): Receipt? = when (r.kind) {
        Kind.MemoryNoteRead -> {
            // Falls back to the subject from the call when the answer has no usable title. count
            // is 1 even when the body is empty.
            val title = o["title"].str?.trim()?.takeIf(String::isNotBlank) ?: r.subject
            val body = o["body"].str?.trim()?.takeIf(String::isNotEmpty)?.let {
                Found(it, what = noteKindWord(o["kind"].str))
            }
            r.copy(
                subject = title,
                state = Done,
                found = listOfNotNull(body),
                count = 1,
            )
        }
        Kind.MemoryNoteList -> {
            val notes = o["notes"].arr ?: emptyList()
            // A reported total wins over the list size, so the status can show more notes than
            // FOUND_MAX.
            val total = o["total"].long?.toInt() ?: notes.size
            val found = notes.take(FOUND_MAX).mapNotNull { n ->
                val title = n.get("title").str?.trim()?.takeIf(String::isNotEmpty) ?: return@mapNotNull null
                Found(title, what = noteKindWord(n.get("kind").str))
            }
            r.copy(state = Done, found = found, count = total)
        }
        Kind.MemoryEditList -> {
            val edits = o["edits"].arr ?: emptyList()
            val total = o["total"].long?.toInt() ?: edits.size
            val found = edits.take(FOUND_MAX).mapNotNull { e ->
                val summary = e.get("summary").str?.trim()?.takeIf(String::isNotEmpty) ?: return@mapNotNull null
                Found(
                    summary,
                    what = if (e.get("status").str == "undone") "отменена" else null,
                )
            }
            r.copy(state = Done, found = found, count = total)
        }
        else -> null
    }

    /**
     * A null kind gives no label, and any kind other than pinned is shown as a plain note.
     */
    private fun noteKindWord(kind: String?): String? = when (kind) {
        null -> null
        "pinned" -> "закреплённая заметка"
        else -> "заметка"
    }

    // Non-blank lines joined into one, with speaker prefixes put into Russian.
    private fun talkLine(text: String): String =
        text.trim().lines()
            .filter(String::isNotBlank)
            .joinToString(" / ") {
                // Prefixes are replaced only at the start of each trimmed line. "User:
                // hi\n\nAssistant: ok" becomes "Человек: hi / Ассистент: ok".
                it.trim()
                    .replace(Regex("^User: ?"), "Человек: ")
                    .replace(Regex("^Assistant: ?"), "Ассистент: ")
            }

    /**
     * Unknown or null kinds give null, so the search line shows no kind word.
     */
    fun unitWord(kind: String?): String? = when (kind) {
        "note" -> "заметка"
        "talk", "turn", "message", "exchange" -> "разговор"
        "fact" -> "факт"
        "episode" -> "эпизод"
        "summary" -> "сводка"
        "feed" -> "событие дня"
        "entity" -> "о ком-то или о чём-то"
        else -> null
    }

    /**
     * Never returns null, so a task failure with an answer object always gets one of these
     * phrases, with "ошибка" for unknown codes.
     */
    private fun taskErrorWords(code: String?): String = when (code) {
        "not_found", "task_not_found" -> "такой задачи нет"
        "task_closed" -> "задача уже закрыта"
        "invalid_action_input", "invalid_parameters" ->
            "ассистент передал не всё, что нужно"

        "permission_denied" ->
            "закрыть или переоткрыть может только ассистент, который её завёл"

        else -> "ошибка"
    }

    /**
     * For unknown codes it keeps the first sentence of the message: "Disk full. Retry later."
     * gives "Disk full". With no message it returns null, and result falls back to the output
     * text.
     */
    private fun errorWords(code: String?, error: String?): String? = when (code) {
        "memory_key_unavailable" -> "нет ключа к памяти"
        "write_failed" -> "память недоступна"
        "unsupported" -> "у этого ассистента прежняя память"
        "memory_disabled" -> "память выключена"
        "memory_invalid_query" -> "запрос не понят"
        "memory_index_missing" -> "память ещё не готова"
        "memory_busy" -> "память занята ночным сном"
        "memory_failed" -> "память не ответила"
        else -> error?.trim()?.substringBefore(". ")?.removeSuffix(".")
    }

    /**
     * Only a Pending receipt is changed. One that already finished keeps its state.
     */
    fun interrupted(r: Receipt): Receipt = if (r.state == Pending) r.copy(state = Interrupted) else r

    /**
     * Null means no kind was given. Unknown kinds pass through unchanged instead of being dropped.
     */
    fun kindWord(kind: String?): String = when (kind) {
        null -> "запись"
        "rule" -> "правило"
        "preference" -> "пожелание"
        "decision" -> "решение"
        "commitment" -> "обещание"
        "assignment" -> "поручение"
        "correction" -> "поправка"
        "done" -> "сделанное"
        "fact" -> "сведение"
        "plan" -> "план"
        "summary" -> "сводка"
        "task" -> "задача"
        else -> kind
    }

    /**
     * Each kind gives one line per state. Interrupted and Unclear share the "not confirmed"
     * wording, and failures append the error that result set.
     */
    fun status(r: Receipt): String = when (r.kind) {
        Kind.MemoryRecord -> when {
            // The downgraded check comes first, so a Done write whose kind changed names both the
            // kind that was kept and the one that was asked for.
            r.state == Done && r.downgraded -> "Записано: ${kindWord(r.kept)}, а не ${kindWord(r.asked)}"
            r.state == Done -> r.kept?.let { "Записано в память: ${kindWord(it)}" } ?: "Записано в память"
            r.state == Pending -> "Запись в память"
            r.state == Failed -> "Не записано в память: ${r.error}"
            else -> "Запись в память не подтверждена"
        }
        Kind.MemoryNote -> when (r.state) {
            Done -> "Записана заметка в память"
            Pending -> "Заметка в память"
            Failed -> "Заметка не записана в память: ${r.error}"
            else -> "Заметка в память не подтверждена"
        }
        // All six read kinds share readStatus, which words them around count.
        Kind.MemorySearch, Kind.MemoryBrowse, Kind.MemoryWindow,
        Kind.MemoryNoteRead, Kind.MemoryNoteList, Kind.MemoryEditList -> readStatus(r)
        Kind.MemoryEdit -> when (r.state) {
            Done -> "Память поправлена"
            Pending -> "Правка памяти…"
            Failed -> "Память не поправлена: ${r.error}"
            else -> "Правка памяти не подтверждена"
        }
        Kind.MemoryUndo -> when (r.state) {
            Done -> "Правка памяти отменена"
            Pending -> "Отмена правки памяти…"
            Failed -> "Правка памяти не отменена: ${r.error}"
            else -> "Отмена правки памяти не подтверждена"
        }
        Kind.MemoryNoteChange -> {
            // The id is shown only when there is no title to name the note.
            val who = r.id?.takeIf { r.subject.isNullOrBlank() }?.let { " $it" }.orEmpty()
            if (r.state == Done) {
                val v = r.version?.let { " (версия $it)" }.orEmpty()
                "Изменена заметка в памяти$who$v"
            } else {
                when (r.state) {
                    Pending -> "Правка заметки в памяти$who"
                    Failed -> "Заметка в памяти не изменена: ${r.error}"
                    else -> "Правка заметки в памяти$who не подтверждена"
                }
            }
        }
        Kind.PlaneTask -> if (r.state == Done) {
            r.id?.let { "Задача в Plane: $it" } ?: "Задача в Plane создана"
        } else {
            when (r.state) {
                Pending -> "Задача в Plane"
                Failed -> "Задача в Plane не создана: ${r.error}"
                else -> "Задача в Plane не подтверждена"
            }
        }
        Kind.PlaneTaskChange -> {
            // The id is added with a leading space only when present, so a missing id leaves no
            // stray space.
            val id = r.id?.let { " $it" }.orEmpty()
            when {
                r.state == Done -> "Изменена задача в Plane$id"
                r.state == Pending -> "Правка задачи в Plane$id"
                r.state == Failed -> "Задача в Plane не изменена: ${r.error}"
                else -> "Правка задачи в Plane$id не подтверждена"
            }
        }
        // A done task creation names the label that result copied from the answer's number.
        Kind.TaskCreate -> if (r.state == Done) {
            "Задача заведена: ${r.task?.label}"
        } else {
            when (r.state) {
                Pending -> "Новая задача"
                Failed -> "Задача не заведена: ${r.error}"
                else -> "Задача не подтверждена"
            }
        }
        Kind.TaskChange -> {
            val id = r.task?.label?.let { " $it" }.orEmpty()
            val to = TaskStatus.of(r.task?.to)
            if (r.state == Done) {
                // A pure status change, with no fields sent and a known status, reads "Задача X:
                // word". Otherwise it says the task was changed and adds the status word when
                // there is one.
                if (r.task?.fields.isNullOrEmpty() && to != null) "Задача$id: ${to.word}"
                else "Изменена задача$id${to?.let { " · ${it.word}" }.orEmpty()}"
            } else {
                when (r.state) {
                    Pending -> "Правка задачи$id"
                    Failed -> "Задача$id не изменена: ${r.error}"
                    else -> "Правка задачи$id не подтверждена"
                }
            }
        }
        Kind.TaskNote -> {
            val id = r.task?.label?.let { " $it" }.orEmpty()
            when {
                r.state == Done -> "Запись в истории задачи$id"
                r.state == Pending -> "Запись в историю задачи$id"
                r.state == Failed -> "Не записано в историю задачи: ${r.error}"
                else -> "Запись в историю задачи$id не подтверждена"
            }
        }
        Kind.TaskClose -> {
            val id = r.task?.label?.let { " $it" }.orEmpty()
            // Done closes are worded by resolution: one equal to the Cancelled id reads as
            // cancelled, and anything else as done.
            val cancelled = r.task?.resolution == TaskResolution.Cancelled.id
            when {
                r.state == Done ->
                    if (cancelled) "Задача$id отменена"
                    else "Задача$id закрыта: сделано"

                r.state == Pending -> "Закрывает задачу$id"
                r.state == Failed -> "Задача$id не закрыта: ${r.error}"
                else -> "Закрытие задачи$id не подтверждено"
            }
        }
    }

    private fun readStatus(r: Receipt): String {
        // A missing count is treated as 0, which gives the "nothing found" or "empty" wording.
        val n = r.count ?: 0
        return when (r.kind) {
            Kind.MemorySearch -> when (r.state) {
                Done -> if (n == 0) "Поиск в памяти: ничего не нашлось" else "Поиск в памяти: нашлось $n"
                Pending -> "Ищу в памяти…"
                Failed -> "Поиск в памяти не удался: ${r.error}"
                else -> "Поиск в памяти не завершён"
            }
            Kind.MemoryWindow -> when (r.state) {
                Done -> if (n == 0) {
                    "Переписка из памяти: пусто"
                } else {
                    "Прочитано из памяти: $n " + ruPlural(n.toLong(), "сообщение", "сообщения", "сообщений") +
                        if (r.more) " (не всё)" else ""
                }
                Pending -> "Читаю переписку из памяти…"
                Failed -> "Переписку из памяти не прочитать: ${r.error}"
                else -> "Чтение переписки из памяти не завершено"
            }
            Kind.MemoryNoteRead -> when (r.state) {
                Done -> "Прочитана заметка из памяти"
                Pending -> "Читаю заметку из памяти…"
                Failed -> "Заметку из памяти не прочитать: ${r.error}"
                else -> "Чтение заметки из памяти не завершено"
            }
            Kind.MemoryNoteList -> when (r.state) {
                Done -> if (n == 0) "Заметок в памяти нет" else "Заметки в памяти: $n"
                Pending -> "Смотрю заметки в памяти…"
                Failed -> "Заметки в памяти не открылись: ${r.error}"
                else -> "Список заметок не завершён"
            }
            Kind.MemoryEditList -> when (r.state) {
                Done -> if (n == 0) "Правок памяти нет" else "Правки памяти: $n"
                Pending -> "Смотрю правки памяти…"
                Failed -> "Правки памяти не открылись: ${r.error}"
                else -> "Список правок не завершён"
            }
            else -> when (r.state) {
                Done -> "Память: ${browsed(r.subject)}" + if (n == 0) " — ничего нет" else ""
                Pending -> "Листаю память…"
                Failed -> "Память не открылась: ${r.error}"
                else -> "Память: ${browsed(r.subject)} — не завершено"
            }
        }
    }

    // Turns a browse target (month, ISO week, day, year, episode or entity) into words.
    fun browsed(what: String?): String {
        val w = what?.trim().orEmpty()
        // "2024-03" gives "март 2024". A month outside 1..12 finds no name and falls through:
        // "2024-13" matches none of the later forms and ends as "о «2024-13»".
        Regex("^(\\d{4})-(\\d{2})$").find(w)?.let { m ->
            MONTHS.getOrNull(m.groupValues[2].toInt() - 1)?.let { return "$it ${m.groupValues[1]}" }
        }
        Regex("^(\\d{4})-W(\\d{1,2})$").find(w)?.let {
            return "неделя ${it.groupValues[2].toInt()} ${it.groupValues[1]}"
        }
        Regex("^(\\d{4})-(\\d{2})-(\\d{2})$").find(w)?.let {
            // "2024-03-05" gives "5.03.2024". Only the day loses its leading zero.
            return "${it.groupValues[3].toInt()}.${it.groupValues[2]}.${it.groupValues[1]}"
        }
        return when {
            w.isEmpty() -> "по месяцам"
            // Episode ids are shown only as the word "episode", not by their id.
            w.startsWith("ep-") -> "эпизод"
            w.matches(Regex("^\\d{4}$")) -> "$w год"
            else -> "о «$w»"
        }
    }

    private val MONTHS = listOf(
        "январь", "февраль", "март", "апрель", "май", "июнь",
        "июль", "август", "сентябрь", "октябрь", "ноябрь", "декабрь",
    )

    fun headline(r: Receipt): String {
        val s = r.subject
        // Browse is skipped because its status already names the target through browsed. A failed
        // receipt shows only its error.
        if (!s.isNullOrBlank() && r.state != Failed && r.kind != Kind.MemoryBrowse) {
            val quoted = s.replace('\n', ' ')
            val st = status(r)
            // A colon in the status selects a dash before the quote: "Записано в память: правило"
            // becomes "Записано в память: правило — «text»".
            return if (':' in st) "$st — «$quoted»" else "$st: «$quoted»"
        }
        return status(r)
    }

    /**
     * Only Interrupted and Unclear give a warning. For Unclear, the read check comes first, then
     * memory, then task, and anything else gets the plane wording.
     */
    fun doubt(r: Receipt): String? = when (r.state) {
        Interrupted -> "Ход закончился раньше, чем пришёл ответ, — сделано ли это, неизвестно."
        Unclear -> when {
            r.read -> "Ответ памяти не прочитать."
            r.memory -> "Ответ памяти не подтверждает запись — проверьте её в Коннектоме."
            r.isTask() -> "Ответ не подтверждает это — посмотрите задачу в «Работе», раздел «Задачи»."
            else -> "Модуль Plane ответил без номера задачи — проверьте её в Plane."
        }
        else -> null
    }

    /**
     * Gives text only for a downgraded write. A requested "rule" gets its own wording, which
     * depends on whether saidBy is "owner".
     */
    fun why(r: Receipt): String? {
        if (!r.downgraded) return null
        return when {
            r.asked == "rule" && r.saidBy == "owner" ->
                "Ассистент просил записать это правилом, но в словах человека нет требования — память сохранила это как ${kindWord(r.kept)}."
            r.asked == "rule" ->
                "Ассистент просил записать это правилом. Правилом память делает только слова самого человека, почти дословно, а это слова ассистента — поэтому сохранено как ${kindWord(r.kept)}."
            else ->
                "Ассистент просил записать это как ${kindWord(r.asked)}, память сохранила как ${kindWord(r.kept)}."
        }
    }

    /**
     * Joins the parts that are present with " · " and gives an empty string when none are. The
     * task label is left out for a finished TaskCreate because its status already shows it.
     */
    fun facts(r: Receipt): String = listOfNotNull(
        if (r.kind == Kind.MemoryRecord) r.kept?.let(::kindWord) else null,
        when (r.saidBy) {
            "owner" -> "словами человека"
            "assistant" -> "словами ассистента"
            else -> null
        },
        r.id,
        r.task?.label?.takeIf { r.kind != Kind.TaskCreate || r.state != Done },
        r.task?.plane,
    ).joinToString(" · ")
}
