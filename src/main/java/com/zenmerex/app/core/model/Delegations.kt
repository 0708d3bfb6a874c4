package com.zenmerex.app.core.model

import com.zenmerex.app.core.crypto.getHJson
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * What the assistant did in chat through other sessions, so it gets acknowledged
 * instead of vanishing into internal plumbing.
 *
 * The model's chat machinery has two distinct verbs:
 *   - `session.spawn_new` — it opened a NEW sub-session.
 *   - `session.message.send` — it sent a message INTO an existing session.
 * Both are read as a **contact**: a sub-agent session addressed in the turn.
 * The contact's name is declined here for the Russian copy built around it.
 */
object Delegations {
    const val CHAT_INTENT = "chat"

    /** The facade wraps every tool call as `<server>__<tool>`; we match the bare action. */
    const val SPAWN_ACTION = "session.spawn_new"
    const val MESSAGE_ACTION = "session.message.send"

    /**
     * The bare `session.*` actions callable as direct tools, keyed by their tool
     * token: the action with its dots collapsed to `_` (`session_spawn_new`).
     * Listing/navigation calls (`spawn_picker`, `session.list`, `session.open`)
     * are absent.
     */
    private val DIRECT_TOOLS = listOf(
        "session.spawn_new", "session.message.send", "session.wait.idle", "session.status.get",
        "session.activity.get", "session.work_state.get", "session.transcript.get",
        "session.history.get", "session.messages.recent.get", "session.events.get",
        "session.permission.respond", "session.user_action.answer", "session.stop",
        "session.goal.get", "session.goal.set", "session.goal.clear",
        "session.title.set", "session.mode.set",
    ).associateBy { it.replace('.', '_') }

    /**
     * What a `session.spawn_new` call set out to open: the `agentId` spelled at
     * the call site, the `title` it asks for, the `task` it opens on, and the
     * task it was started for, if the call names one.
     */
    data class SpawnRequest(
        val agentId: String?,
        val title: String?,
        val task: String?,
        val forTask: Receipts.TaskStart? = null,
    )

    /**
     * The action and args of a delegation call, wherever it ran. A *direct* call
     * already is the action; an `action_execute` call carries the action as
     * `actionId` and its args as `input`.
     */
    fun actionOf(toolName: String, input: JsonElement?): Pair<String, JsonElement?>? {
        /**
         * The facade prefix is everything up to the last "__", so "hub__Session_Spawn_New" becomes
         * "session_spawn_new" and matches the direct-tool key for "session.spawn_new". A name
         * without "__" is used whole.
         */
        val base = toolName.substringAfterLast("__").lowercase()
        if (base == "action_execute") {
            // A missing or blank actionId means the call names no action, so it is not treated as
            // a delegation at all.
            val action = input.get("actionId").str?.trim()?.takeIf { it.isNotEmpty() }
                ?: return null
            return action to input.get("input")
        }
        /**
         * Only the session tools listed above are recognised as direct calls. Any other bare tool
         * yields null.
         */
        val direct = DIRECT_TOOLS[base] ?: return null
        return direct to input
    }

    /** The spawn a tool call set out to open — null for any other verb. */
    fun spawnRequest(toolName: String, input: JsonElement?): SpawnRequest? {
        val (action, args) = actionOf(toolName, input) ?: return null
        if (action != SPAWN_ACTION) return null
        // The agent id is taken from the first of these that is present. For a backendTargetKey of
        // "agent:coder" the result is "coder". A key without "agent:" yields "", which is blank
        // and falls through to backend.
        val agentId = args.get("agentId").str
            ?: args.get("backendTarget").get("agentId").str
            ?: args.get("backendTargetKey").str?.substringAfter("agent:", "")?.takeIf { it.isNotBlank() }
            ?: args.get("backend").str
        val task = args.get("initialMessage").str
            ?: args.get("prompt").str
            ?: args.get("initialPrompt").str
        val title = args.get("title").str?.trim()?.takeIf { it.isNotBlank() }
        return SpawnRequest(
            agentId = agentId,
            title = title,
            task = task?.trim()?.takeIf { it.isNotBlank() },
            forTask = Receipts.TaskStart.of(args),
        )
    }

    /**
     * The object a facade call returned: the output itself when it carries a
     * `type`/`sessionId`/`errorCode`, else its text HJSON-parsed when that text
     * looks like an object.
     */
    fun resultObject(output: JsonElement?): JsonObject? {
        // Outputs already shaped as a facade result are used as-is. Only otherwise is the text
        // form parsed.
        output.obj?.let { o ->
            if (o["type"] != null || o["sessionId"] != null || o["errorCode"] != null) return o
        }
        val text = extractText(output)?.trim() ?: return null
        // Only text that opens like an object is parsed. Malformed HJSON yields null instead of
        // throwing.
        return if (!text.startsWith("{")) null
        else runCatching { getHJson().parseToJsonElement(text) }.getOrNull().obj
    }

    /** A spawn's result only counts as an OPENED session if it actually opened one. */
    fun spawnedSessionId(output: JsonElement?): String? {
        val o = resultObject(output) ?: return null
        // An error or ok=false result never counts as opened, even when it also carries a
        // sessionId.
        if (o["type"].str == "error" || o["ok"].bool == false) return null
        // A blank top-level sessionId falls through to the nested session.id.
        return o["sessionId"].str?.takeIf { it.isNotBlank() }
            ?: o["session"].get("id").str
    }

    /**
     * Why a spawn did NOT open a session. null when it succeeded. For a task_*
     * error we give the human version; for anything else the raw `errorMessage`
     * (or the code) so no failure is silently eaten.
     */
    fun spawnError(output: JsonElement?): String? {
        val o = resultObject(output) ?: return null
        val isError = o["type"].str == "error" || o["ok"].bool == false
        if (!isError) return null
        // Every error path ends in a non-null string, falling back to the code and then to a
        // generic word.
        return when (o["errorCode"].str) {
            "task_not_found" -> "такой задачи нет"
            "task_closed" -> "задача закрыта — её сначала переоткрывают"
            else -> o["errorMessage"].str ?: o["errorCode"].str ?: "ошибка"
        }
    }

    /** The contact a tool call ADDRESSED (by tool name + args), or null. */
    fun contactOf(toolName: String, input: JsonElement?, selfId: String? = null): String? {
        val (action, args) = actionOf(toolName, input) ?: return null
        if (!action.startsWith("session.")) return null
        // Spawning, listing and opening act on sessions without addressing one as a contact.
        if (action in notAContact) return null
        val id = args.get("sessionId").str?.takeIf { it.isNotBlank() } ?: return null
        // The current session addressing itself is not a contact.
        return if (id == selfId) null else id
    }

    /**
     * What a task, assignment or session call DOES, as a short title plus the
     * detail it is about. null for an act we cannot name.
     */
    fun describe(toolName: String, input: JsonElement?): Pair<String, String?>? {
        val base = toolName.substringAfterLast("__").lowercase()
        // Task / assignment calls address a task, not a chat session, so they
        // never go through `actionOf`.
        when (base) {
            "task_get" -> return "Смотрит задачу" to input.get("id").str
            "assignment_requests" -> return "Смотрит вопросы поручений" to input.get("sessionId").str
            "task_list" -> return "Смотрит список задач" to (input.get("query").str ?: input.get("plane").str)
            "answer_assignment_request" -> {
                // Only the first answer is shown: its text, or else its values joined with ", ".
                val answer = input.get("answers").arr?.firstOrNull()?.let { it.get("answer").str ?: it.get("values").arr?.mapNotNull { v -> v.str }?.joinToString(", ") }
                val decision = when (input.get("decision").str) { "approve" -> "утвердить план"; "deny" -> "запретить"; "reject" -> "отклонить"; "allow" -> "разрешить"; else -> null }
                return "Отвечает в поручении" to (answer ?: decision)
            }
        }
        // Session actions reach here only through the direct tools or through action_execute. Any
        // action without a gloss below yields null.
        val (action, args) = actionOf(toolName, input) ?: return null
        val gloss = when (action) {
            "session.message.send" -> {
                val to = Receipts.TaskStart.of(args)
                if (to != null) "Сообщение в чат по задаче${to.shownLabel?.let { " $it" } ?: ""}" else "Сообщение в чат"
            }
            "session.transcript.get", "session.events.get", "session.history.get",
            "session.messages.recent.get" -> "Читает переписку чата"
            "session.status.get" -> "Смотрит, как идёт чат"
            "session.activity.get" -> "Смотрит, как идёт чат"
            "session.work_state.get" -> "Смотрит, как идёт чат"
            "session.wait.idle" -> "Ждёт итога чата"
            "session.stop" -> "Останавливает чат"
            "session.permission.respond" -> "Отвечает на запрос разрешения"
            "session.user_action.answer" -> "Отвечает на вопрос агента"
            "session.list" -> "Смотрит список чатов"
            else -> return null // spawn, goal/mode/title housekeeping, etc.
        }
        // The detail shown is the message text when there is one, and the addressed session id
        // otherwise.
        val shown = args.get("message")?.str
            ?: args.get("text")?.str
            ?: args.get("sessionId")?.str
        return gloss to shown
    }

    /**
     * The chat sessions spawned anywhere in [items], and the contacts addressed
     * after the last user message while the turn is still [working].
     */
    fun read(items: List<ChatItem>, selfId: String?, working: Boolean): Reading {
        val spawns = mutableListOf<Spawn>()
        // A set, so a session addressed by several calls is counted once.
        val contacts = mutableSetOf<String>()
        // This is -1 when there is no user message, so while working every item counts as in the
        // turn.
        val turnStart = items.indexOfLast { it is ChatItem.User }

        items.forEachIndexed { i, item ->
            val inTurn = working && i > turnStart
            when (item) {
                // A chat sub-agent that actually opened a session: only a real
                // child id makes it a spawn and a contact.
                is ChatItem.SubAgent -> if (item.intent == CHAT_INTENT && item.childSessionId != null) {
                    val id = item.childSessionId
                    spawns += Spawn(id, item.agentId, item.title, item.instructions)
                    if (inTurn) contacts += id
                }

                // A tool call that addressed a contact.
                is ChatItem.Tool -> if (inTurn) {
                    contactOf(item.name, item.input, selfId)?.let { contacts += it }
                }
                is ChatItem.ToolGroup -> if (inTurn) item.tools.forEach { t ->
                    contactOf(t.name, t.input, selfId)?.let { contacts += it }
                }
                else -> Unit
            }
        }
        return Reading(spawns, contacts)
    }

    /** A short NAME for a contact: the title's head before any separator, at most 24 chars. */
    fun shortName(title: String): String {
        // Cuts at the first separator, so "Иван: отчёт" becomes "Иван".
        val head = title.split(':', '—', '→', '·', '|', '(').first().trim()
        // A title that starts with a separator has a blank head, so the whole title is used. It is
        // trimmed again because the 24-char cut can end on a space.
        return (head.ifBlank { title.trim() }).take(24).trim()
    }

    /** The contact's name in the GENITIVE case. Only plain single-word Cyrillic
     *  names are declined (see [declinable]); anything else passes through
     *  unchanged. */
    fun genitive(name: String): String {
        val n = name.trim()
        if (!declinable(n)) return n
        val last = n.last().lowercaseChar()
        // This is null for a one-letter name.
        val prev = n.getOrNull(n.length - 2)?.lowercaseChar()
        val stem = n.dropLast(1)
        return when {
            last == 'я' -> stem + "и"                                                  // Ваня→Вани
            // After г, к, х and the hushing consonants Russian spelling writes -и, never -ы.
            last == 'а' -> stem + if (prev != null && prev in "гкхжчшщ") "и" else "ы"  // Маша→Маши, Анна→Анны
            last == 'й' || last == 'ь' -> stem + "я"                                   // Игорь→Игоря
            last in CONSONANTS -> n + "а"                                              // Иван→Ивана
            else -> n                                                                  // гласная на -о/-е/-и/-у: не трогаем
        }
    }

    /** The contact's name in the ACCUSATIVE. Same plain-name rule as [genitive]. */
    fun accusative(name: String): String {
        val n = name.trim()
        if (!declinable(n)) return n
        val last = n.last().lowercaseChar()
        return when {
            last == 'а' -> n.dropLast(1) + "у"             // Анна→Анну
            last == 'я' -> n.dropLast(1) + "ю"             // Илья→Илью
            last == 'й' || last == 'ь' -> n.dropLast(1) + "я" // Игорь→Игоря
            last in CONSONANTS -> n + "а"                  // Иван→Ивана
            else -> n
        }
    }

    /** Consonants after which a case ending is appended to the whole name. */
    private val CONSONANTS = "бвгджзклмнпрстфхцчшщ".toSet()

    /** The contact's name in the DATIVE. Same plain-name rule as [genitive]. */
    fun dative(name: String): String {
        val n = name.trim()
        if (!declinable(n)) return n
        val last = n.last().lowercaseChar()
        val stem = n.dropLast(1)
        // -ия / -иа → -ии (Мария→Марии)
        if ((last == 'я' || last == 'а') && stem.lastOrNull()?.lowercaseChar() == 'и') return "${stem}и"
        return when {
            last == 'а' -> stem + "е"      // Анна→Анне, Никита→Никите
            last == 'я' -> stem + "е"      // Ваня→Ване
            last == 'й' || last == 'ь' -> stem + "ю"   // Игорь→Игорю
            last in CONSONANTS -> n + "у"  // Иван→Ивану
            else -> n
        }
    }

    /** The contact's name in the INSTRUMENTAL. Same plain-name rule as [genitive];
     *  after a hushing consonant or ц the ending is -ей/-ем, else -ой/-ом. */
    fun instrumental(name: String): String {
        val n = name.trim()
        if (!declinable(n)) return n
        val last = n.last().lowercaseChar()
        val prev = n.getOrNull(n.length - 2)?.lowercaseChar()
        val stem = n.dropLast(1)
        return when {
            // After a hushing consonant or ц, an unstressed ending is spelled -ей.
            last == 'а' -> stem + if (prev != null && prev in "жчшщц") "ей" else "ой" // Машей / Анной
            last == 'я' -> stem + "ей"     // Ваня→Ваней
            last == 'й' || last == 'ь' -> stem + "ем"     // Игорь→Игорем
            last in CONSONANTS -> n + if (last in "жчшщц") "ем" else "ом" // Иваном
            else -> n
        }
    }

    /** The name and its declined forms, non-empty and deduplicated, for matching
     *  the name in any of these cases. */
    fun forms(name: String): List<String> {
        val n = name.trim()
        // For a name that cannot be declined, every form equals the name, so distinct leaves one
        // entry. "Анна" gives Анна, Анну, Анне, Анны, Анной.
        return listOf(n, accusative(n), dative(n), genitive(n), instrumental(n)).filter { it.isNotEmpty() }.distinct()
    }

    /** The first word of [name] when it is a plain declinable name, else the
     *  whole trimmed [name]. */
    fun firstName(name: String): String {
        val n = name.trim()
        // Splits on plain spaces only. A first word that cannot be declined makes the whole
        // trimmed name the result.
        val first = n.split(' ').firstOrNull { it.isNotBlank() }
        if (first != null && declinable(first)) return first
        return n
    }

    /** Whether the name likely belongs to a WOMAN: its first name ends in -а/-я
     *  and is not one of the masculine names in [MEN_IN_A]. Unknown → false. */
    fun feminine(name: String): Boolean {
        // Lowercased so the comparison with the lowercase MEN_IN_A entries is case-insensitive.
        val first = firstName(name).lowercase()
        // An empty or blank name is never reported as feminine.
        if (first.isEmpty()) return false
        val ends = (first.endsWith('а') || first.endsWith('я'))
        return ends && first !in MEN_IN_A
    }

    /** Plain first names that end in -а/-я yet are MASCULINE — the exception set
     *  for [feminine]. */
    private val MEN_IN_A = setOf(
        "никита", "илья", "саша", "миша", "паша", "гоша", "дима", "лёша", "леша",
        "кузьма", "фома", "лука", "ваня", "петя", "костя", "женя", "коля", "толя",
        "вова", "сеня", "федя", "юра", "слава", "савва", "вася", "гриша", "стёпа",
        "степа", "алёша", "алеша", "серёжа", "сережа",
    )

    /** A name is safe to decline only if it is a single non-empty word of
     *  Cyrillic letters and hyphens; anything else is returned unchanged. */
    private fun declinable(n: String): Boolean =
        n.isNotEmpty() && !n.contains(' ') &&
            n.all { it in 'А'..'я' || it == 'ё' || it == 'Ё' || it == '-' }

    /** A spawned child chat session. */
    data class Spawn(val childId: String, val agentId: String?, val title: String?, val task: String?)

    /**
     * Spawns keep the order of the items. Contacts are unique session ids from the current turn.
     */
    data class Reading(
        val spawns: List<Spawn>,
        val contacts: Set<String>,
    )

    // Session actions that spawn, list or open sessions rather than address a contact.
    private val notAContact = setOf("session.spawn_new", "session.spawn_picker", "session.list", "session.open")
}
