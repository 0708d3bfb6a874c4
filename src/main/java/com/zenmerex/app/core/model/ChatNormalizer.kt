/*
 * Converts a session's raw rows into an ordered list of chat items, and separately reshapes such a
 * list for display. normalize walks the rows in seq order and dispatches on role and content type.
 * Each tool call is registered under its callId with a pointer to its slot in the output list, so
 * later results, streamed output, sub-agent progress and interruptions overwrite that slot in
 * place. describeTool, categorize, planFrom and editDiff turn a tool name and its input into a
 * title, a category, plan steps and a diff. present takes a normalized list, groups tool cards and
 * adds per-turn summaries, while contextOf and contextUsage scan rows newest-first for the latest
 * reported context size.
 */
package com.zenmerex.app.core.model

import com.zenmerex.app.core.assistants.AssignmentNotices
import com.zenmerex.app.core.assistants.AssistantBrowser
import com.zenmerex.app.core.assistants.AssistantSandbox
import com.zenmerex.app.core.assistants.IdleNotices
import com.zenmerex.app.core.assistants.MemoryTraces
import com.zenmerex.app.core.games.tables.TableFriends
import com.zenmerex.app.core.peers.PeerHolds
import com.zenmerex.app.core.phone.PhoneActions
import com.zenmerex.app.core.plans.PlanNotices
import com.zenmerex.app.core.pomodoro.Pomodoro
import com.zenmerex.app.core.voice.ScreenAsks
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Translates raw session rows into chat items. Tool calls and their results are paired by callId.
 */
object ChatNormalizer {

    /**
     * Value of data.type on an event row that normalize turns into a GameCard for the given
     * gameId.
     */
    const val GAME_CARD_EVENT = "zenmerex-game-card"

    /**
     * addTool returns before registering any of these names, so no slot exists for them. Their
     * results are then dropped as well, because addResult finds no index for the callId.
     */
    private val HIDDEN_TOOLS = setOf(
        "change_title", "mcp__happier__change_title", "react_to_message",
        "mcp__happier__react_to_message", "happier__react_to_message",
        "phone_action", "mcp__happier__phone_action", "happier__phone_action",
    )

    /** Meta key holding the sender's own send time of a user message. */
    const val SENT_AT_META = "homeagentSentAtV1"

    /**
     * Matches the whole trimmed assistant text, case-insensitively, when it is one of two sign-in
     * error lines ending with a /login hint. normalize shows NOT_SIGNED_IN_TEXT with a sign-in
     * action in its place.
     */
    private val NOT_SIGNED_IN = Regex("""(?i)^(not logged in|invalid api key)\s*·\s*please run /login\.?$""")

    /**
     * Warning text that replaces an assistant block matched by NOT_SIGNED_IN.
     */
    const val NOT_SIGNED_IN_TEXT = "Claude не вошёл в аккаунт на этом компьютере — нажмите «Войти»"

    /**
     * A newline, indentation and "at " mark the first frame of a stack trace. The first match
     * splits an event message into a headline and its full text.
     */
    private val stackTrace = Regex("""\n\s+at\s""")
    /**
     * Matches a text made only of a stdout or stderr local-command tag. Group 1 is the stream
     * name, and the backreference forces the closing tag to name the same stream. Group 2 is the
     * body, matched lazily.
     */
    private val localCommandOutput = Regex("""^\s*<local-command-(stdout|stderr)>([\s\S]*?)</local-command-\1>\s*$""")
    /**
     * Matches a whole text that opens with <command-name> and ends with a closing name, message or
     * args tag, which is an echoed command call.
     */
    private val localCommandCall = Regex("""^\s*<command-name>[\s\S]*</command-(name|message|args)>\s*$""")
    /**
     * ANSI CSI escape sequences such as colour codes, stripped from local command output before it
     * is shown.
     */
    private val ansi = Regex("""\u001B\[[0-9;]*[A-Za-z]""")
    /**
     * Dot-all and lazy, so each options block matches on its own; group 1 is the inner content
     * without surrounding whitespace.
     */
    private val OPTIONS_BLOCK = Regex("""(?s)<options>\s*(.*?)\s*</options>""")
    /**
     * One option inside a block, matched lazily so that adjacent options stay separate.
     */
    private val OPTION_ITEM = Regex("""(?s)<option>(.*?)</option>""")

    /**
     * live is the only switch that lets agent messages be marked as streaming. turnOverAt, when
     * given, marks still-open calls made at or before that time as interrupted after all rows are
     * processed. The list is passed through Rejections.fold and then PeerTurns.fold before it is
     * returned.
     */
    fun normalize(rows: List<RawMessage>, live: Boolean = false, turnOverAt: Long? = null): List<ChatItem> {
        // Rows are processed by seq, not by list order. sortedBy is stable, so rows with equal seq
        // keep their input order.
        val ordered = rows.sortedBy { it.seq }
        // Assistant texts that already arrived as `acp` messages; matching output blocks are not shown twice.
        val relayedAssistantText: HashSet<String> = ordered.mapNotNull { row ->
            val c = row.body.get("content")
            // The relay set is built before the main loop, so an output block that comes earlier
            // in seq than its acp copy is still suppressed.
            if (c.get("type").str == "acp" && c.get("data").get("type").str == "message") {
                c.get("data").get("message").str?.trim()
            } else null
        }.toHashSet()

        // Items in out are only ever appended or replaced, never removed or inserted. This is what
        // keeps the indices stored in tools pointing at the right slots.
        val out = ArrayList<ChatItem>(ordered.size)
        val tools = HashMap<String, Int>()  // callId → index in [out]
        val toolCalledAt = HashMap<String, Long>()  // callId → when its call event happened
        // Moment of the first user turn not yet closed by its readiness event.
        var turnStartedAt: Long? = null

        // Closes every still-open call; with [before], only calls made by then.
        fun interruptOpen(before: Long? = null) {
            // Visits every registered slot. A Receipt is passed through Receipts.interrupted, an
            // unfinished Tool becomes done and interrupted, and SubAgent and Plan slots are left
            // as they are.
            for ((callId, idx) in tools) {
                // A callId with no recorded call time counts as later than any bound, so it is
                // skipped when before is set. For example, with before = 1000, a call at 900 is
                // closed and a call at 1200 stays open.
                if (before != null && (toolCalledAt[callId] ?: Long.MAX_VALUE) > before) continue
                (out[idx] as? ChatItem.Receipt)?.let { receipt ->
                    out[idx] = receipt.copy(receipt = Receipts.interrupted(receipt.receipt))
                }
                val tool = out[idx] as? ChatItem.Tool ?: continue
                // Tools that are already done keep their output and error state.
                if (!tool.done) out[idx] = tool.copy(done = true, interrupted = true)
            }
        }

        // The same callId can arrive more than once, for example in both output and acp form.
        // Every branch therefore replaces an existing slot instead of adding a new one, so an item
        // keeps its first position. The branches are tried in order: sub-agent run, spawn request,
        // receipt, plan, then generic tool, and the first match returns.
        fun addTool(
            callId: String,
            name: String,
            input: JsonElement?,
            key: String,
            at: Long,
            seq: Long? = null,
        ) {
            if (name in HIDDEN_TOOLS) return
            // The first call event fixes the call time.
            if (!toolCalledAt.containsKey(callId)) toolCalledAt[callId] = at
            // The agent id comes from backendTarget.agentId, falling back to backendId, and intent
            // defaults to "delegate". Status, output and steps are carried over from a SubAgent
            // already in the slot, so a repeated call does not wipe progress that was folded in
            // from sidechain rows.
            if (name == "SubAgentRun") {
                val pending = tools[callId]?.let { out[it] as? ChatItem.SubAgent }
                val agent = ChatItem.SubAgent(
                    key,
                    callId,
                    input.get("runId").str,
                    input.get("backendTarget").get("agentId").str ?: input.get("backendId").str,
                    input.get("intent").str ?: "delegate",
                    input.get("instructions").str,
                    pending?.status ?: "running",
                    pending?.output ?: "",
                    pending?.steps ?: 0,
                )
                val idx = tools[callId]
                // Replaces the existing slot, or appends and records the new index under the
                // callId.
                if (idx != null) out[idx] = agent else { tools[callId] = out.size; out.add(agent) }
                return
            }
            // Spawn requests become SubAgent items with intent "chat", which addResult handles on
            // a separate path. A new one starts as "starting". Error, child session and task are
            // kept from a pending item, along with its non-zero start time.
            Delegations.spawnRequest(name, input)?.let { spawn ->
                val pending = tools[callId]?.let { out[it] as? ChatItem.SubAgent }
                val agent = ChatItem.SubAgent(
                    key, callId, null, spawn.agentId, "chat", spawn.task,
                    pending?.status ?: "starting",
                    error = pending?.error,
                    childSessionId = pending?.childSessionId,
                    title = spawn.title,
                    task = pending?.task ?: spawn.forTask,
                    at = pending?.at?.takeIf { it > 0L } ?: at,
                )
                val idx = tools[callId]
                if (idx != null) out[idx] = agent else { tools[callId] = out.size; out.add(agent) }
                return
            }
            // A receipt-type call stays pending until its result arrives. Once a receipt has left
            // the pending state, a repeated call event cannot reset it.
            Receipts.call(name, input)?.let { call ->
                val idx = tools[callId]
                val pending = idx?.let { out[it] as? ChatItem.Receipt }
                // A receipt that already left the pending state keeps it.
                val item = ChatItem.Receipt(
                    key, callId,
                    if (pending != null && pending.receipt.state != Receipts.State.Pending) pending.receipt else call,
                    at,
                )
                if (idx != null) out[idx] = item else { tools[callId] = out.size; out.add(item) }
                return
            }
            // Plan-producing calls replace their slot with the parsed steps. addResult ignores
            // results for plans.
            planFrom(name, input)?.let { steps ->
                val idx = tools[callId]
                val plan = ChatItem.Plan(key, steps)
                if (idx != null) out[idx] = plan else { tools[callId] = out.size; out.add(plan) }
                return
            }
            // The generic card takes its title, detail, diff and category from the name and input.
            // A repeated call event replaces the slot with a fresh card that is unfinished and has
            // no output.
            val (title, detail) = describeTool(name, input)
            val idx = tools[callId]
            val diff = editDiff(name, input)
            // at is the first recorded call time, and seq is taken from an earlier Tool in the
            // slot when one exists, otherwise from this row.
            val item = ChatItem.Tool(
                key, callId, name, title, detail, input, null, false, false,
                diff?.text, diff?.added ?: 0, diff?.removed ?: 0,
                diff?.files ?: emptyList(), categorize(name, input),
                at = toolCalledAt[callId] ?: at,
                seq = (out.getOrNull(idx ?: -1) as? ChatItem.Tool)?.seq ?: seq,
            )
            if (idx != null) out[idx] = item else { tools[callId] = out.size; out.add(item) }
        }

        // A check that answers an earlier one is folded into it instead of being added.
        fun addTrace(key: String, trace: MemoryTraces.Trace, at: Long) {
            // Scans from the newest item backwards, so a check outcome attaches to the most recent
            // earlier check it answers. Anything that answers nothing is appended as its own
            // trace.
            if (trace is MemoryTraces.Check) {
                for (i in out.indices.reversed()) {
                    val pending = out[i] as? ChatItem.MemoryTrace ?: continue
                    val check = pending.trace as? MemoryTraces.Check ?: continue
                    if (MemoryTraces.answers(trace, check)) {
                        out[i] = pending.copy(trace = check.copy(outcome = trace))
                        return
                    }
                }
            }
            out.add(ChatItem.MemoryTrace(key, trace, at))
        }

        // Results for unknown callIds are ignored, and that includes every hidden tool. The update
        // depends on what the slot holds: a plan, a receipt, a chat spawn, another sub-agent run
        // (which reads status, summary, deliverables and error from the output), or a generic
        // tool.
        fun addResult(callId: String, output: JsonElement?, isError: Boolean) {
            val idx = tools[callId] ?: return
            if (out[idx] is ChatItem.Plan) return
            (out[idx] as? ChatItem.Receipt)?.let { receipt ->
                out[idx] = receipt.copy(receipt = Receipts.result(receipt.receipt, output, isError))
                return
            }
            (out[idx] as? ChatItem.SubAgent)?.takeIf { it.intent == "chat" }?.let { agent ->
                val childSession = Delegations.spawnedSessionId(output)
                // A child session id means success with no error. An error result takes
                // spawnError, then up to 300 characters of the extracted text, then a generic
                // word. A non-error result can still fail if spawnError finds something.
                val reason = when {
                    childSession != null -> null
                    isError -> Delegations.spawnError(output) ?: extractText(output)?.take(300) ?: "ошибка"
                    else -> Delegations.spawnError(output)
                }
                // For example, an error result with no child session, no spawnError and text
                // "boom" gives reason "boom" and status "failed". With no child session and no
                // reason, the status is left unchanged.
                val status = when {
                    childSession != null -> "started"
                    reason != null -> "failed"
                    else -> agent.status
                }
                // A task attached to the spawn is marked as answered using the result object
                // parsed from the output.
                out[idx] = agent.copy(
                    status = status,
                    error = reason,
                    childSessionId = childSession ?: agent.childSessionId,
                    task = agent.task?.let { Receipts.TaskStart.answered(it, Delegations.resultObject(output)) },
                )
                return
            }
            (out[idx] as? ChatItem.SubAgent)?.let { agent ->
                out[idx] = agent.copy(
                    status = output.get("status").str ?: if (isError) "failed" else "succeeded",
                    summary = output.get("summary").str ?: agent.summary,
                    deliverables = output.get("deliverables").arr
                        ?.mapNotNull { d ->
                            d.get("title").str?.let { title -> title to d.get("details").str }
                        } ?: agent.deliverables,
                    error = output.get("error").get("message").str ?: output.get("error").str ?: agent.error,
                )
                return
            }
            // Generic tools only; any other item kind in the slot stops here.
            val tool = out[idx] as? ChatItem.Tool ?: return
            val text = extractText(output)
            // A non-zero exit code counts as a failure.
            val exitCode = output.get("exitCode").long ?: output.get("exit_code").long
            val status = output.get("status").str
            // Output keeps its first 20 000 characters plus an ellipsis line. done is set and
            // interrupted is cleared, so a late result overrides an earlier interruption. For
            // example, exit code 0 with no error flag is a success, while exit code 2 is an error.
            out[idx] = tool.copy(
                output = text?.let { if (it.length > 20_000) it.take(20_000) + "\n…" else it },
                isError = isError || status == "failed" || (exitCode != null && exitCode != 0L),
                done = true,
                interrupted = false,
            )
        }

        for (row in ordered) {
            // Rows with no body, or with content that is not an object, are skipped without
            // output.
            val body = row.body ?: continue
            val role = body["role"].str
            val content = body["content"].obj ?: continue
            val type = content["type"].str
            // The row id is the base key; items derived from the same row add suffixes so their
            // keys stay distinct.
            val key = row.id

            // Every user-row branch ends with continue, so user rows never reach the tool or agent
            // handling below.
            if (role == "user") {
                // The local-command check applies only to text rows that have no localId.
                val localCommand = if (type == "text" && row.localId == null) {
                    localCommandNote(key, content["text"].str ?: "")
                } else null
                if (localCommand != null) {
                    // The empty note made for a command echo is dropped, but the row is still
                    // consumed.
                    if (localCommand.text.isNotBlank()) out.add(localCommand)
                    continue
                }
                // Phone action results are not shown as user messages.
                if (type == "text" && PhoneActions.isResult(body["meta"])) {
                    // Phone action results show nothing but can still open the turn timer.
                    if (turnStartedAt == null && row.createdAt > 0L) turnStartedAt = row.createdAt
                    continue
                }
                // The notice parsers run in priority order (assignment, idle, plan, then external
                // source), each only when the earlier ones returned null, so at most one of them
                // applies.
                val assignmentNotice = if (type == "text") AssignmentNotices.parse(body["meta"]) else null
                val idleNotice = if (type == "text" && assignmentNotice == null) IdleNotices.parse(body["meta"]) else null
                val planNotice = if (type == "text" && assignmentNotice == null && idleNotice == null)
                    PlanNotices.parse(body["meta"]) else null
                val externalMark = if (type == "text" && assignmentNotice == null && idleNotice == null && planNotice == null)
                    MessageSources.parse(body["meta"], row.localId, content["text"].str ?: "") else null
                // External traffic gets a marker line instead of a user bubble; the body stays expandable.
                val externalNote = externalMark?.let { mark ->
                    val line = MessageSources.line(mark, null)
                    ChatItem.Note(
                        key,
                        line,
                        ChatItem.Note.Kind.Info,
                        body["meta"].get("displayText").str ?: content["text"].str,
                        mark,
                        at = row.createdAt,
                        opensTurn = true,
                    )
                }
                // A plain text row adds a User item, plus a GameCard keyed with ":table" when the
                // meta carries a table invite. These are added directly, and the when yields null
                // for them. Non-text user rows add nothing but still fall through to open the
                // turn.
                val extraItem: ChatItem? = when {
                    externalNote != null -> externalNote
                    planNotice != null -> ChatItem.Note(key, PlanNotices.line(planNotice), ChatItem.Note.Kind.Info, content["text"].str, at = row.createdAt, opensTurn = true)
                    idleNotice != null -> ChatItem.Note(key, IdleNotices.line(idleNotice), ChatItem.Note.Kind.Info, content["text"].str, at = row.createdAt, opensTurn = true, group = NoteGroups.idleGroup(idleNotice))
                    assignmentNotice != null -> {
                        val chat = AssignmentNotices.ownersChat(assignmentNotice)
                        // The OpenChat action is attached only when the owners' chat could be
                        // resolved.
                        ChatItem.Note(key, AssignmentNotices.line(assignmentNotice), ChatItem.Note.Kind.Info, content["text"].str, at = row.createdAt, action = if (chat != null) ChatItem.Note.Action.OpenChat else null, actionChatId = chat, opensTurn = true)
                    }
                    type == "text" -> {
                        out.add(userItem(row, body, content))
                        val invite = TableFriends.Invite.from(body["meta"].get("zenmerexTableInvite"))
                        if (invite != null) out.add(ChatItem.GameCard(key + ":table", invite.table, row.createdAt, invite))
                        null
                    }
                    else -> null
                }
                if (extraItem != null) out.add(extraItem)
                // Only the first user row of an open turn sets its start; a zero createdAt is
                // ignored.
                if (turnStartedAt == null && row.createdAt > 0L) turnStartedAt = row.createdAt
                continue
            }

            // The readiness event closes the turn.
            if (type == "event" && content["data"].get("type").str == "ready") {
                // For example, with a turn started at 1000 and a ready event at 8000, a TurnMark
                // from 1000 to 8000 is added. A ready event earlier than the start adds no mark,
                // but the turn is reset either way.
                interruptOpen()
                val started = turnStartedAt
                if (started != null && row.createdAt >= started)
                    out.add(ChatItem.TurnMark("turn-$key", started, row.createdAt))
                turnStartedAt = null
                continue
            }

            val data = content["data"]
            // Media is parsed for every non-user row and attached after the type handling below.
            val media = SessionMedia.parse(body["meta"])
            // Items this row adds start here; media is attached to the first agent text among them.
            val shownBefore = out.size
            when (type) {
                "output" -> {
                    val dataType = data.get("type").str
                    val message = data.get("message")
                    // Sidechain output is skipped entirely. Because this continues the row loop,
                    // its media is not attached either.
                    if (data.get("isSidechain").bool == true) continue
                    when (dataType) {
                        "summary" -> Unit
                        "user" -> {
                            // In this format, tool results arrive in user-typed output messages. A
                            // block without tool_use_id is looked up under the empty string.
                            for (block in message.get("content").arr ?: emptyList()) {
                                if (block.get("type").str == "tool_result") {
                                    addResult(
                                        block.get("tool_use_id").str ?: "",
                                        block.get("content"),
                                        block.get("is_error").bool == true,
                                    )
                                }
                            }
                        }
                        "assistant" -> {
                            // A tool_use block without an id falls back to the row id as callId,
                            // and its key is the row id followed by the block id.
                            for ((blockIndex, block) in (message.get("content").arr ?: emptyList()).withIndex()) {
                                when (block.get("type").str) {
                                    "tool_use" -> addTool(
                                        callId = block.get("id").str ?: key,
                                        name = block.get("name").str ?: "tool",
                                        input = block.get("input"),
                                        key = key + (block.get("id").str ?: ""),
                                        at = row.createdAt,
                                        seq = row.seq,
                                    )
                                    "text" -> block.get("text").str
                                        ?.takeIf { it.isNotBlank() && !relayedAssistantText.contains(it.trim()) }
                                        ?.let { text ->
                                            val limit = Regex("(?i)(hit your (session|usage|weekly) limit|usage limit reached|limit reached)")
                                                .containsMatchIn(text)
                                            // The checks run in order: limit wording becomes a
                                            // warning, and a sign-in error becomes the sign-in
                                            // note. Otherwise the block is shown only when no
                                            // relayed text contains its first 80 trimmed
                                            // characters, which also drops near-duplicates that
                                            // the exact set check misses.
                                            if (limit) {
                                                out.add(ChatItem.Note(key + "lim", "Лимит исчерпан: " + text.trim(), ChatItem.Note.Kind.Warning))
                                            } else if (NOT_SIGNED_IN.containsMatchIn(text.trim())) {
                                                out.add(ChatItem.Note(key + "login", NOT_SIGNED_IN_TEXT, ChatItem.Note.Kind.Warning, action = ChatItem.Note.Action.SignIn))
                                            } else if (relayedAssistantText.none { it.contains(text.trim().take(80)) }) {
                                                // The block index in the key keeps several text
                                                // blocks of one row distinct.
                                                out.add(agentText(key + "-block-" + blockIndex, text, false, row.createdAt, row, blockIndex))
                                            }
                                        }
                                    "thinking" -> block.get("thinking").str?.let { text ->
                                        if (text.isNotBlank()) out.add(ChatItem.Reasoning(key + "t", text))
                                    }
                                }
                            }
                        }
                    }
                }
                "acp", "codex" -> {
                    val dataType = data.get("type").str
                    val sidechain = data.get("sidechainId").str
                    // The sidechainId is looked up as a callId, which ties sub-agent traffic to
                    // the slot of the call that started it.
                    val idx = sidechain?.let { tools[it] }
                    // Sub-agent internals fold into the sub-agent's row.
                    if (sidechain != null) {
                        // A sidechain message is appended to the sub-agent's output after a blank
                        // line, and a sidechain tool call increments its step count. Every other
                        // sidechain row, and every sidechain row without a matching SubAgent, is
                        // dropped, and its media with it.
                        val agent = idx?.let { out[it] as? ChatItem.SubAgent }
                        if (idx != null && agent != null) {
                            if (dataType == "message") {
                                data.get("message").str?.let { text ->
                                    if (text.isNotBlank()) out[idx] = agent.copy(output = (agent.output + "\n\n" + text).trim())
                                }
                                continue
                            }
                            if (dataType == "tool-call") out[idx] = agent.copy(steps = agent.steps + 1)
                        }
                        continue
                    }
                    // A delegate's output updates the sub-agent row of its run.
                    body["meta"].get("happier")
                        .takeIf { it.get("kind").str == "delegate_output.v1" }
                        ?.get("payload")
                        ?.let { payload ->
                            val callId = payload.get("runRef").get("callId").str
                            // The run is found by the callId in runRef, and summary and
                            // deliverables are replaced only when the payload has them.
                            val runIdx = callId?.let { tools[it] }
                            val agent = runIdx?.let { out[it] } as? ChatItem.SubAgent
                            if (runIdx != null && agent != null) {
                                out[runIdx] = agent.copy(
                                    summary = payload.get("summary").str ?: agent.summary,
                                    deliverables = payload.get("deliverables").arr
                                        ?.mapNotNull { d ->
                                            d.get("title").str?.let { title -> title to d.get("details").str }
                                        } ?: agent.deliverables,
                                )
                            }
                        }
                    // Results go to addResult by callId. A file-edit becomes a finished Edit card
                    // whose callId is the row id; it is never registered in tools, so no later
                    // event updates it. task_started closes all open calls, and tool-call goes to
                    // addTool with the row id as its key.
                    when (dataType) {
                        "turn_cancelled", "turn_aborted" -> {
                            // Cancellation closes every open call but leaves turnStartedAt
                            // unchanged, so a later ready event still measures from the original
                            // start.
                            interruptOpen()
                            out.add(ChatItem.Note(key, "Ход прерван", ChatItem.Note.Kind.Warning))
                        }
                        "tool-result", "tool-call-result" -> addResult(
                            data.get("callId").str ?: "",
                            data.get("output") ?: data.get("content"),
                            data.get("isError").bool == true || data.get("is_error").bool == true,
                        )
                        "file-edit" -> out.add(
                            ChatItem.Tool(
                                key, key, "Edit", "Правка файла", data.get("filePath").str,
                                data, null, false, true, data.get("diff").str,
                            ),
                        )
                        "task_started" -> interruptOpen()
                        "reasoning" -> data.get("message").str?.let { text ->
                            if (text.isNotBlank()) out.add(ChatItem.Reasoning(key, text))
                        }
                        "tool-call" -> addTool(
                            callId = data.get("callId").str ?: key,
                            name = data.get("name").str ?: "tool",
                            input = data.get("input"),
                            key = key,
                            at = row.createdAt,
                            seq = row.seq,
                        )
                        "permission-request" -> Unit
                        "context-compaction" -> {
                            // Only the completed phase of a compaction produces a note.
                            if (data.get("phase").str == "completed") {
                                out.add(ChatItem.Note(key, "Контекст сжат", ChatItem.Note.Kind.Info))
                            }
                        }
                        "turn_failed" -> {
                            // The reason is chosen in order: the mapped issue code, then error,
                            // then message. It is prefixed with ": " and is empty when none of
                            // them is present.
                            val reason = (turnIssueText(data.get("issue")) ?: data.get("error").str ?: data.get("message").str)
                                ?.let { ": $it" } ?: ""
                            out.add(ChatItem.Note(key, "Ход завершился ошибкой$reason", ChatItem.Note.Kind.Error))
                        }
                        "message" -> data.get("message").str?.let { text ->
                            if (text.isNotBlank() || media.isNotEmpty()) {
                                // Live segments that are not complete yet are still streaming.
                                val streaming = if (live) {
                                    // Only in live mode can a message be streaming. A missing
                                    // segment state counts as complete, and while streaming
                                    // agentText drops the options.
                                    body["meta"].get("happierStreamSegmentV1").get("segmentState").str
                                        .let { it != null && it != "complete" }
                                } else false
                                // Blank text with media still creates an item, so the media has an
                                // AgentText to attach to.
                                out.add(agentText(key, text, streaming, row.createdAt, row))
                            }
                        }
                        "thinking" -> data.get("text").str?.let { text ->
                            if (text.isNotBlank()) out.add(ChatItem.Reasoning(key, text))
                        }
                        // Streamed terminal output, kept as the last 20 000 characters.
                        "terminal-output" -> {
                            // Streamed chunks are appended to the registered Tool and only the
                            // last 20 000 characters are kept, whereas a final result keeps the
                            // first ones. Chunks for an unknown callId are dropped.
                            val toolIdx = tools[data.get("callId").str ?: ""]
                            val tool = toolIdx?.let { out[it] as? ChatItem.Tool }
                            if (toolIdx != null && tool != null) {
                                val next = (tool.output ?: "") + (data.get("data").str ?: "")
                                out[toolIdx] = tool.copy(output = next.takeLast(20_000))
                            }
                        }
                    }
                }
                "text" -> {
                    // Plain text content from a non-user role becomes agent text with no blank
                    // check.
                    val text = content["text"].str
                    if (text != null) out.add(agentText(key, text, false, row.createdAt, row))
                }
                "event" -> {
                    when (data.get("type").str) {
                        "provider-quota-wait" -> out.add(
                            ChatItem.Note(key, "Ожидание сброса лимита подписки", ChatItem.Note.Kind.Warning),
                        )
                        "zenmerex-memory-trace" -> MemoryTraces.parse(row)?.let { trace ->
                            addTrace(key, trace, row.createdAt)
                        }
                        "zenmerex-pomodoro" -> {
                            Pomodoro.parse(row)?.let { request ->
                                out.add(ChatItem.Note(key, Pomodoro.line(request), ChatItem.Note.Kind.Info, at = row.createdAt))
                            }
                        }
                        "switch" -> out.add(
                            ChatItem.Note(
                                key,
                                if (data.get("mode").str == "local") "Управление передано терминалу"
                                else "Управление с компьютера",
                                ChatItem.Note.Kind.Info,
                            ),
                        )
                        "zenmerex-screen" -> ScreenAsks.parse(row)?.let { request ->
                            out.add(ChatItem.Note(key, ScreenAsks.line(request), ChatItem.Note.Kind.Info, at = row.createdAt))
                        }
                        "limit-reached" -> {
                            // endsAt may come in seconds or milliseconds.
                            val reset = data.get("endsAt").long?.takeIf { it > 0L }?.let { ts ->
                                val ms = if (ts < 10_000_000_000L) ts * 1000 else ts
                                " · сброс " + SimpleDateFormat("d MMM в HH:mm", Locale("ru")).format(Date(ms))
                            } ?: ""
                            // Values below 10 000 000 000 are taken as seconds. For example, 1 700
                            // 000 000 becomes 1 700 000 000 000 ms, while a millisecond value is
                            // used as it is. The date is formatted in the Russian locale and the
                            // default time zone.
                            out.add(ChatItem.Note(key, "Достигнут лимит использования$reset", ChatItem.Note.Kind.Warning))
                        }
                        // Blank or missing game ids produce no card.
                        GAME_CARD_EVENT -> data.get("gameId").str?.let { gameId ->
                            if (gameId.isNotBlank()) out.add(ChatItem.GameCard(key, gameId, row.createdAt))
                        }
                        "zenmerex-phone-action" -> PhoneActions.parse(row)?.let { request ->
                            out.add(ChatItem.PhoneAction(key, request))
                        }
                        "message" -> data.get("message").str?.let { text ->
                            val errorStart = stackTrace.find(text)
                            // A sandbox notice takes priority over stack-trace splitting.
                            // Otherwise the text becomes an info note whose details come from
                            // PeerHolds.noteText.
                            val sandboxNotice = AssistantSandbox.chatLine(text)
                            when {
                                sandboxNotice != null -> out.add(ChatItem.Note(key, sandboxNotice, ChatItem.Note.Kind.Warning))
                                // A stack trace is shown behind a details toggle.
                                errorStart != null -> out.add(ChatItem.Note(
                                    key,
                                    text.substring(0, errorStart.range.first).trim(),
                                    ChatItem.Note.Kind.Warning,
                                    text,
                                    detailLabel = "Подробности",
                                ))
                                else -> out.add(ChatItem.Note(key, text, ChatItem.Note.Kind.Info, PeerHolds.noteText(data)))
                            }
                        }
                        "runtime-config-outcome" -> data.get("message").str?.let { text ->
                            val status = data.get("status").str
                            // A missing status counts as applied; any other status gives a
                            // warning.
                            val failed = status != null && status != "applied"
                            out.add(ChatItem.Note(key, text, if (failed) ChatItem.Note.Kind.Warning else ChatItem.Note.Kind.Info))
                        }
                        "terminal-composer-draft-blocked" -> {
                            // A missing message falls back to a fixed warning line.
                            val text = data.get("message").str
                                ?: "В терминале есть несохранённый ввод — сообщение ждёт"
                            out.add(ChatItem.Note(key, text, ChatItem.Note.Kind.Warning))
                        }
                    }
                }
            }
            // Media goes to the first AgentText this row added. If the row added none, an empty
            // agent text keyed with "-media" carries it. Rows that ended with continue never reach
            // this point.
            if (media.isNotEmpty()) {
                val target = (shownBefore until out.size).firstOrNull { out[it] is ChatItem.AgentText }
                if (target == null) {
                    out.add(agentText(key + "-media", "", false, row.createdAt, row).copy(media = media))
                } else {
                    out[target] = (out[target] as ChatItem.AgentText).copy(media = media)
                }
            }
        }
        // Calls started after turnOverAt remain open.
        if (turnOverAt != null) {
            interruptOpen(turnOverAt)
        }
        // Rejections are folded first, and the peer-turn fold works on that result.
        return PeerTurns.fold(Rejections.fold(out))
    }

    /**
     * Known issue codes map to fixed texts. Unknown codes fall back to sanitizedPreview unless it
     * is blank or the generic provider line, and a missing code gives null even when a preview
     * exists.
     */
    internal fun turnIssueText(issue: JsonElement?): String? =
        when (issue.get("code").str) {
            null -> null
            "auth_error" -> "агент не вошёл в аккаунт на компьютере (вход истёк?) — войдите заново: «Настройки → Компьютеры» → компьютер → агент"
            "rate_limit" -> "лимит исчерпан исчерпан"
            "network_error" -> "нет связи с сервисом агента"
            "provider_unreachable" -> "сервис агента недоступен из вашей сети"
            "provider_unavailable" -> "сервис агента недоступен"
            "usage_limit" -> "лимит исчерпан исчерпан"
            else -> issue.get("sanitizedPreview").str
                ?.takeIf { it.isNotBlank() && it != "Provider reported an error" }
        }

    /** Output of a local slash command becomes a note; the command echo itself becomes an empty one. */
    internal fun localCommandNote(key: String, text: String): ChatItem.Note? {
        // The output tag is checked first; stderr output becomes a Warning, and ANSI codes are
        // removed from the body.
        localCommandOutput.find(text)?.let { m ->
            val body = ansi.replace(m.groupValues[2], "").trim()
            return ChatItem.Note(
                key, body,
                if (m.groupValues[1] == "stderr") ChatItem.Note.Kind.Warning else ChatItem.Note.Kind.Info,
            )
        }
        // The echo becomes an empty note, which normalize drops. null means the text is an
        // ordinary user message.
        if (localCommandCall.matches(text)) {
            return ChatItem.Note(key, "", ChatItem.Note.Kind.Info)
        }
        return null
    }

    /**
     * displayText from meta is preferred over the raw text with its attachments block stripped.
     * scheduled is true whenever the scheduled meta key is present at all.
     */
    private fun userItem(row: RawMessage, body: JsonObject, content: JsonObject): ChatItem.User {
        val meta = body["meta"]
        val text = content["text"].str ?: ""
        val attachments = AttachmentRef.parse(meta)
        val display = meta.get("displayText").str ?: stripAttachmentsBlock(text)
        // The sender's own send time wins over the receive time when present.
        val sentAt = meta.get(SENT_AT_META).long?.takeIf { it > 0L } ?: row.createdAt
        return ChatItem.User(
            key = row.id, text = display, attachments = attachments,
            createdAt = sentAt, localId = row.localId,
            seq = row.seq,
            replyTo = Replies.parse(meta),
            forward = Forwards.parse(meta),
            scheduled = meta.get("homeagentScheduledV1") != null,
            from = MessageSenders.parse(meta),
        )
    }

    /**
     * &amp; is decoded last, so "&amp;lt;" becomes "&lt;" and not "<".
     */
    private fun unescape(s: String): String =
        s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&")

    /** Splits trailing `<options>` blocks off [text]; the last block supplies the options. */
    fun splitOptions(text: String): Pair<String, List<String>> {
        // Fast path: text without any options tag is returned unchanged with no options.
        if (!text.contains("<options>")) return text to emptyList()
        val blocks = OPTIONS_BLOCK.findAll(text).toList()
        if (blocks.isEmpty()) {
            // An unclosed block: drop everything from it on.
            return text.substring(0, text.lastIndexOf("<options>")).trimEnd() to emptyList()
        }
        // Only the last complete block supplies options. Each is trimmed and entity-decoded, and
        // empty ones are dropped.
        val last = blocks.last()
        val items = OPTION_ITEM.findAll(last.groupValues[1])
            .map { unescape(it.groupValues[1].trim()) }
            .filter { it.isNotEmpty() }
            .toList()
        var body = text
        // Ranges are removed from the end backwards so that the earlier ranges stay valid.
        blocks.asReversed().forEach { b -> body = body.removeRange(b.range) }
        // An unclosed block left over after the complete ones are removed cuts off the rest of the
        // text. For example, "Pick <options><option>A</option></options> more <options><option>B"
        // gives "Pick  more" and options ["A"].
        val open = body.lastIndexOf("<options>")
        if (open >= 0) body = body.substring(0, open)
        return body.trimEnd() to items
    }

    /**
     * Options are split off first, and media references are taken from the remaining body. While
     * streaming the option list is left empty.
     */
    private fun agentText(
        key: String,
        text: String,
        streaming: Boolean,
        createdAt: Long = 0L,
        row: RawMessage? = null,
        blockIndex: Int = 0,
    ): ChatItem.AgentText {
        val (body, options) = splitOptions(text)
        return ChatItem.AgentText(
            key, body, streaming, if (streaming) emptyList() else options, MediaRefs.extract(body),
            createdAt, row?.id, row?.seq, blockIndex,
        )
    }

    /**
     * Only the first [attachments] block is removed, and text without a closing tag is returned
     * unchanged. The fixed instruction line before the block is removed, and the result is
     * trimmed.
     */
    fun stripAttachmentsBlock(text: String): String {
        val start = text.indexOf("[attachments]")
        if (start < 0) return text
        val end = text.indexOf("[/attachments]", start)
        if (end < 0) return text
        val before = text.substring(0, start)
            .removeSuffix("Attachments: open and analyze these files before answering.\n")
            .replace("Attachments: open and analyze these files before answering.", "")
        return (before + text.substring(end + "[/attachments]".length)).trim()
    }

    /**
     * The checks run in order: question tools, delegations, browser tools, then any command. A
     * command string or array therefore wins over every name-based case. An array is joined with
     * spaces and unwrapped from a shell wrapper.
     */
    fun describeTool(name: String, input: JsonElement?): Pair<String, String?> {
        if (QuestionSummary.isTool(name)) return QuestionSummary.describe(input)
        val c = input.get("command")
        val cmd = c.str ?: c.arr?.mapNotNull { it.str }?.joinToString(" ")
        val cleanCmd = cmd?.let { unwrapShell(it) }
        // The file path is taken from the first of four input keys that is present.
        val file = input.get("file_path").str
            ?: input.get("path").str
            ?: input.get("filePath").str
            ?: input.get("notebook_path").str
        val lower = name.lowercase()
        Delegations.describe(name, input)?.let { return it }
        AssistantBrowser.describe(name, input)?.let { return it }
        // Unmatched names fall back to the file, then the description, then up to 160 characters
        // of a non-empty input object.
        return when {
            cleanCmd != null -> "Команда" to cleanCmd
            lower == "read" || lower == "view" -> "Чтение файла" to file
            lower == "write" -> "Запись файла" to file
            lower == "edit" || lower == "multiedit" || lower.contains("patch") ->
                "Правка файла" to (file ?: extractPatchFiles(input))
            lower == "grep" -> "Поиск" to input.get("pattern").str
            lower == "glob" -> "Поиск файлов" to input.get("pattern").str
            lower == "webfetch" -> "Загрузка страницы" to input.get("url").str
            lower == "websearch" -> "Поиск в интернете" to input.get("query").str
            lower == "task" || lower == "agent" ->
                "Субагент" to (input.get("description").str ?: input.get("prompt").str?.take(120))
            lower == "todowrite" -> "План задач" to input.get("todos").arr?.let { "${it.size} пунктов" }
            // An MCP display title is shown without its "MCP: " prefix. A blank or missing
            // subtitle falls back to the visible arguments.
            input.get("_mcp").get("display").get("title").str != null -> {
                val title = input.get("_mcp").get("display").get("title").str!!.removePrefix("MCP: ")
                val subtitle = input.get("_mcp").get("display").get("subtitle").str?.ifBlank { null } ?: mcpArgs(input)
                title to subtitle
            }
            // For example, "mcp__server__tool" is shown as "server · tool".
            lower.startsWith("mcp__") -> name.removePrefix("mcp__").replace("__", " · ") to mcpArgs(input)
            lower == "diff" -> "Изменения" to input.get("files").arr
                ?.mapNotNull { it.get("file_path").str ?: it.get("path").str }
                ?.joinToString(", ") { it.substringAfterLast('/') }
            else -> name to (
                file
                    ?: input.get("description").str
                    ?: input.takeIf { it is JsonObject && it.isNotEmpty() }?.toString()?.take(160)
                )
        }
    }

    /** Visible MCP arguments as `key: value` pairs; keys starting with `_` are hidden. */
    private fun mcpArgs(input: JsonElement?): String? =
        (input as? JsonObject)
            ?.filterKeys { !it.startsWith("_") }
            ?.entries
            ?.joinToString(", ") { (k, v) -> (k + ": " + (v.strAny ?: v.toString())).take(60) }
            ?.take(160)
            ?.ifBlank { null }

    /**
     * A command input wins over the name, so even an MCP tool with a command counts as Command.
     * After that the name sets are checked in order.
     */
    fun categorize(name: String, input: JsonElement?): ChatItem.ToolCategory {
        val lower = name.lowercase()
        return when {
            input.get("command") != null || lower == "bash" -> ChatItem.ToolCategory.Command
            lower in setOf("edit", "multiedit", "write", "diff", "notebookedit") || lower.contains("patch") ->
                ChatItem.ToolCategory.Edit
            lower in setOf("read", "view", "ls") -> ChatItem.ToolCategory.Read
            lower in setOf("grep", "glob", "search") -> ChatItem.ToolCategory.Search
            lower in setOf("webfetch", "websearch") || AssistantBrowser.isTool(name) -> ChatItem.ToolCategory.Web
            lower == "task" || lower == "agent" -> ChatItem.ToolCategory.Agent
            lower.startsWith("mcp__") || input.get("_mcp") != null -> ChatItem.ToolCategory.Mcp
            else -> ChatItem.ToolCategory.Other
        }
    }

    /**
     * Step text comes from the first present key among content, step, title and text. An
     * in-progress step shows activeForm when there is one, and status defaults to "pending". null,
     * with no usable list or no usable steps, lets addTool fall through to a generic tool card.
     */
    fun planFrom(name: String, input: JsonElement?): List<ChatItem.PlanStep>? {
        val lower = name.lowercase()
        val list = when (lower) {
            "todowrite" -> input.get("todos").arr
            "update_plan", "updateplan" -> input.get("plan").arr ?: input.get("todos").arr
            else -> null
        } ?: return null
        return list.mapNotNull { e ->
            val text = e.get("content").str
                ?: e.get("step").str
                ?: e.get("title").str
                ?: e.get("text").str
                ?: return@mapNotNull null
            ChatItem.PlanStep(
                if (e.get("status").str == "in_progress") e.get("activeForm").str ?: text else text,
                e.get("status").str ?: "pending",
            )
        }.takeIf { it.isNotEmpty() }
    }

    /**
     * Trailing newlines are stripped before splitting, so "a\nb\n" gives two lines; null or empty
     * gives none.
     */
    private fun linesOf(s: String?): List<String> =
        if (s.isNullOrEmpty()) emptyList() else s.trimEnd('\n').split('\n')

    /**
     * The two local helpers append to a shared buffer, counters and file list. A diff string in
     * the input is checked first, then the tool name decides.
     */
    fun editDiff(name: String, input: JsonElement?): EditDiff? {
        val lower = name.lowercase()
        val sb = StringBuilder()
        var add = 0
        var rem = 0
        val files = ArrayList<String>()

        // Counts + and - lines but not the +++ and --- headers. For example, "--- a\n+++
        // b\n-x\n+y\n+z" counts 2 added and 1 removed.
        fun fromUnified(path: String?, u: String) {
            path?.let { files.add(it) }
            u.lineSequence().forEach { l ->
                if (l.startsWith("+") && !l.startsWith("+++")) add++
                if (l.startsWith("-") && !l.startsWith("---")) rem++
            }
            sb.append(u.trimEnd()).append('\n')
        }

        // Lines are not matched against each other: every old line counts as removed and every new
        // line as added. For example, old "a\nb" and new "a\nc" give 2 removed and 2 added.
        fun fromPair(path: String?, old: String?, updated: String?) {
            path?.let {
                files.add(it)
                sb.append("@@ ").append(it.substringAfterLast('/')).append(" @@\n")
            }
            linesOf(old).forEach {
                sb.append('-').append(it).append('\n')
                rem++
            }
            linesOf(updated).forEach {
                sb.append('+').append(it).append('\n')
                add++
            }
        }

        val file = input.get("file_path").str ?: input.get("path").str
        // For multiedit, only the first edit gets the path and its header; later edits append
        // their lines under it.
        if (input.get("unified_diff").str != null || input.get("diff").str != null) {
            fromUnified(file, input.get("unified_diff").str ?: input.get("diff").str!!)
        } else if (lower == "edit") {
            fromPair(file, input.get("old_string").str, input.get("new_string").str)
        } else if (lower == "multiedit") {
            (input.get("edits").arr ?: emptyList()).forEachIndexed { i, e ->
                fromPair(if (i == 0) file else null, e.get("old_string").str, e.get("new_string").str)
            }
        } else if (lower == "write") {
            // Written content is capped at 200 000 characters and shown entirely as added lines.
            fromPair(file, null, input.get("content").str?.take(200_000))
        } else if (lower == "diff") {
            (input.get("files").arr ?: emptyList()).forEach { f ->
                val path = f.get("file_path").str ?: f.get("path").str
                // Each file uses its unified diff when present, otherwise its old and new text.
                val u = f.get("unified_diff").str
                if (u != null) {
                    fromUnified(path, u)
                    return@forEach
                }
                fromPair(path, f.get("oldText").str, f.get("newText").str)
            }
        } else {
            // Names with no diff and no patch in them yield null. For patch changes keyed by path,
            // the order is: a diff string, then modify, add and delete. A change matching none of
            // these still lists its file, with no lines.
            if (!lower.contains("patch")) return null
            input.get("changes").obj?.forEach { (path, change) ->
                val u = change.get("unified_diff").str ?: change.get("diff").str
                if (u != null) {
                    fromUnified(path, u)
                    return@forEach
                }
                if (change.get("modify") != null) {
                    fromPair(
                        path,
                        change.get("modify").get("old_content").str,
                        change.get("modify").get("new_content").str,
                    )
                    return@forEach
                }
                if (change.get("type").str == "add" || change.get("add") != null) {
                    fromPair(path, null, change.get("content").str ?: change.get("add").get("content").str)
                    return@forEach
                }
                if (change.get("type").str == "delete" || change.get("delete") != null) {
                    fromPair(path, change.get("content").str ?: change.get("delete").get("content").str, null)
                    return@forEach
                }
                files.add(path)
            }
        }
        // The text is capped at 300 000 characters, and file paths are de-duplicated in first-seen
        // order.
        if (sb.isEmpty() && files.isEmpty()) return null
        return EditDiff(sb.toString().take(300_000), add, rem, files.distinct())
    }

    /**
     * Tool grouping and turn summaries run first; NoteGroups.join then works on that result.
     */
    fun present(items: List<ChatItem>, compact: Boolean): List<ChatItem> =
        NoteGroups.join(presentTools(items, compact))

    /** Groups consecutive tool cards and closes each turn with a summary of edited files and time. */
    private fun presentTools(items: List<ChatItem>, compact: Boolean): List<ChatItem> {
        val out = ArrayList<ChatItem>(items.size)
        val run = ArrayList<ChatItem.Tool>()
        // Maps each edited path to its added and removed counts in insertion order, for the
        // current turn.
        val turnFiles = LinkedHashMap<String, Pair<Int, Int>>()
        // Key of the first successful edit in the turn; it serves as the summary key when there is
        // no TurnMark.
        var turnKey: String? = null
        var actions = 0

        // Grouping happens only in compact mode and for runs of two or more tools; a single tool
        // is always left as it is.
        fun flushRun() {
            if (run.isEmpty()) return
            if (compact && run.size >= 2) {
                out.add(ChatItem.ToolGroup("grp-" + run.first().key, run.toList()))
            } else {
                out.addAll(run)
            }
            run.clear()
        }

        // Time is shown for turns of 5000 ms or more, or for turns with any action. For example, a
        // 2000 ms turn with no actions and no files adds nothing, while the same turn with one
        // tool gets a summary showing 2000 ms. Counters are reset in every case.
        fun flushTurn(mark: ChatItem.TurnMark? = null) {
            val duration = mark?.let { it.endAt - it.startAt }
            val showTime = duration != null && (duration >= 5000L || actions > 0)
            if (turnFiles.isNotEmpty() && turnKey != null || showTime) {
                out.add(
                    ChatItem.TurnSummary(
                        "sum-" + (mark?.key ?: turnKey),
                        turnFiles.keys.toList(),
                        turnFiles.values.sumOf { it.first },
                        turnFiles.values.sumOf { it.second },
                        if (showTime) duration else null,
                        actions,
                        mark?.startAt,
                        mark?.endAt,
                    ),
                )
            }
            turnFiles.clear()
            turnKey = null
            actions = 0
        }

        for (item in items) {
            when (item) {
                is ChatItem.Tool -> {
                    run.add(item)
                    actions++
                    if (item.category == ChatItem.ToolCategory.Edit && !item.isError) {
                        turnKey = turnKey ?: item.key
                        // Files come from the diff, else from the detail text.
                        val fs = item.files.ifEmpty { listOfNotNull(item.detail) }
                        // Line counts go to the first file only.
                        fs.forEachIndexed { i, f ->
                            val prev = turnFiles[f] ?: (0 to 0)
                            // For example, an edit with files [a, b], 5 added and 2 removed gives
                            // a +5/−2 and registers b with +0/−0.
                            turnFiles[f] = if (i == 0) (prev.first + item.added) to (prev.second + item.removed) else prev
                        }
                    }
                }
                is ChatItem.User -> {
                    flushRun()
                    // A user message closes a pending turn only when it has edited files, and
                    // without a time, since there is no mark.
                    if (turnFiles.isNotEmpty()) flushTurn()
                    out.add(item)
                }
                is ChatItem.TurnMark -> {
                    flushRun()
                    // A TurnMark ends the current run and closes the turn with its duration; the
                    // mark itself is not added.
                    flushTurn(item)
                }
                is ChatItem.SubAgent, is ChatItem.Receipt -> {
                    flushRun()
                    // Sub-agents and receipts count as actions but break a tool run instead of
                    // joining it.
                    actions++
                    out.add(item)
                }
                else -> {
                    flushRun()
                    out.add(item)
                }
            }
        }
        // Leftover tools and edits at the end of the list are flushed without a time.
        flushRun()
        flushTurn()
        return out
    }

    /** Context tokens reported by a main-chain assistant output, if any. */
    private fun mainChainContextTokens(c: JsonElement?): Long? {
        // context_used_tokens is preferred. Otherwise the input, cache-read and cache-creation
        // counts are summed, with missing ones as 0. A message without usage gives null.
        val d = c.get("data")
        if (c.get("type").str == "output" && d.get("type").str == "assistant" && d.get("isSidechain").bool != true) {
            val usage = d.get("message").get("usage") ?: return null
            usage.get("context_used_tokens").long?.let { return it }
            return (usage.get("input_tokens").long ?: 0L) +
                (usage.get("cache_read_input_tokens").long ?: 0L) +
                (usage.get("cache_creation_input_tokens").long ?: 0L)
        }
        return null
    }

    /**
     * Scans newest first and returns at the first positive measure. Claude, or an unknown agent,
     * accepts only main-chain assistant usage, and other agents accept only token_count events. A
     * measure of the other kind returns null instead of scanning further.
     */
    fun contextOf(rows: List<RawMessage>, agent: AgentKind?, since: Long = 0L): ContextMeasure? {
        val claude = agent == null || agent == AgentKind.Claude
        for (r in rows.sortedByDescending { it.seq }) {
            // Reaching a row created before since ends the search with null. Rows with createdAt 0
            // never stop the scan, and since 0 makes the range empty.
            if (r.createdAt in 1L until since) return null
            val c = r.body.get("content")
            mainChainContextTokens(c)?.takeIf { it > 0L }?.let { used ->
                return if (claude) {
                    ContextMeasure(
                        used,
                        c.get("data").get("message").get("usage").get("context_window_tokens").long?.takeIf { it > 0L },
                    )
                } else null
            }
            val d = c.get("data")
            if (d.get("type").str == "token_count") {
                (d.get("used").long ?: d.get("info").get("last_token_usage").get("total_tokens").long)
                    ?.takeIf { it > 0L }
                    ?.let { used ->
                        return if (claude) null else ContextMeasure(
                            used,
                            (d.get("size").long ?: d.get("info").get("model_context_window").long)?.takeIf { it > 0L },
                        )
                    }
            }
        }
        return null
    }

    /**
     * The window reported with the measure is preferred over contextWindow. For example, 50 000
     * tokens in a 200 000 window gives 0.25, and the result is clamped to 0..1.
     */
    fun contextUsage(rows: List<RawMessage>, contextWindow: Long?, agent: AgentKind?, since: Long = 0L): Float? {
        val measure = contextOf(rows, agent, since) ?: return null
        val window = measure.window ?: contextWindow ?: return null
        return (measure.tokens.toFloat() / window).coerceIn(0.0f, 1.0f)
    }

    /**
     * Lists the base names of the changed paths, or null when there are none.
     */
    private fun extractPatchFiles(input: JsonElement?): String? {
        val changes = input.get("changes").obj ?: return null
        return changes.keys.joinToString(", ") { it.substringAfterLast('/') }.ifBlank { null }
    }

    /** Strips a `/bin/sh -lc '…'` wrapper from a command. */
    fun unwrapShell(cmd: String): String {
        // Accepts sh, bash or zsh with -lc and matching quotes around the whole rest. For example,
        // /bin/bash -lc 'echo it'\''s' becomes echo it's, and any other command is returned
        // unchanged.
        val m = Regex("^/bin/(?:ba|z)?sh -lc (['\"])(.*)\\1\$", RegexOption.DOT_MATCHES_ALL).find(cmd.trim())
        m?.groupValues?.get(2)?.let { inner ->
            return inner.replace("\\\"", "\"").replace("'\\''", "'")
        }
        return cmd
    }

    /**
     * Unified-style diff text, total added and removed line counts, and the distinct paths
     * touched.
     */
    data class EditDiff(
        val text: String,
        val added: Int,
        val removed: Int,
        val files: List<String>,
    )
}
