package com.zenmerex.app.core.model

import com.zenmerex.app.core.assistants.Assistants
import kotlinx.serialization.json.JsonPrimitive

// Ответы собеседников поверх плоских сообщений.
object PeerTurns {

    // Последняя реплика, открывающая ход, адресована собеседнику или ждёт ответа обратно.
    fun answering(items: List<ChatItem>): Boolean {
        val last = items.lastOrNull {
            it is ChatItem.User || it is ChatItem.AgentText || (it is ChatItem.Note && it.opensTurn)
        }
        if (last is ChatItem.AgentText && last.to != null) return true
        if (last is ChatItem.User && last.from?.goesBack == true) return true
        return false
    }

    private fun opens(item: ChatItem) = item is ChatItem.User || (item is ChatItem.Note && item.opensTurn)

    // Ответы агента после обращения собеседника помечаются им. Без таких обращений вернётся вход.
    fun fold(items: List<ChatItem>): List<ChatItem> {
        if (items.none { it is ChatItem.User && it.from?.goesBack == true }) return items
        val out = ArrayList<ChatItem>(items.size)
        var open: SenderRef? = null
        var running = false
        for (it in items) {
            val o = open
            when {
                // A goes-back user message opens a peer span only while no agent turn is running.
                // Inside a running turn, it falls through like any other user message.
                it is ChatItem.User && it.from?.goesBack == true && !running -> {
                    open = it.from; out.add(it)
                }
                // With no span open, running tracks whether an agent turn is in progress. Any
                // turn-opening item, agent text, tool or receipt starts it, and a TurnMark ends
                // it.
                o == null -> {
                    if (it is ChatItem.TurnMark) running = false
                    else if (opens(it) || it is ChatItem.AgentText || it is ChatItem.Tool || it is ChatItem.Receipt) running = true
                    out.add(it)
                }
                // A new turn-opening item closes the span and marks a turn as running.
                opens(it) -> { open = null; running = true; out.add(it) }
                it is ChatItem.TurnMark -> { open = null; out.add(it) }
                // Agent text inside a span loses its attachments and is attributed to the peer
                // that opened the span.
                it is ChatItem.AgentText -> out.add(it.copy(media = emptyList(), to = o))
                else -> out.add(it)
            }
        }
        return out
    }

    // Вызовы session.message.send заменяются репликой с текстом сообщения и чатом адресата.
    // Чат адресата определяет вызывающий через assistantChat.
    fun sends(items: List<ChatItem>, assistantChat: (String) -> String?): List<ChatItem> {
        if (items.none { it is ChatItem.Tool }) return items
        return items.map { t ->
            if (t !is ChatItem.Tool) return@map t
            val (target, words) = sent(t) ?: return@map t
            val id = assistantChat(target) ?: return@map t
            // The key, at and seq are taken from the tool call, so the reply keeps the call's
            // place in the list.
            ChatItem.AgentText(
                t.key,
                words,
                false,
                createdAt = t.at,
                seq = t.seq,
                to = SenderRef(id, null, true, null),
            )
        }
    }

    // То же, адресаты — чаты ассистентов из sessions, кроме self.
    fun sends(items: List<ChatItem>, sessions: Map<String, SessionInfo>, self: String?): List<ChatItem> =
        sends(items, chatIn(assistantChats(sessions.values), self))

    // id сессий, которые Assistants считает ассистентами.
    fun assistantChats(sessions: Collection<SessionInfo>): Set<String> =
        sessions.filter(Assistants::isAssistant).mapTo(HashSet()) { it.id }

    // Полный id или единственный чат с таким префиксом; self ответом не считается.
    fun chatIn(chats: Set<String>, self: String?): (String) -> String? = { target ->
        (if (target in chats) target else chats.singleOrNull { it.startsWith(target) })
            ?.takeUnless { it == self }
    }

    // Отправленное сообщение → (цель, текст); ошибка, прерванный вызов или нет адресата → null.
    private fun sent(t: ChatItem.Tool): Pair<String, String>? {
        val (action, args) = Delegations.actionOf(t.name, t.input) ?: return null
        if (action != "session.message.send") return null
        val words = (args["message"].str ?: args["text"].str)?.trim()?.takeIf { it.isNotEmpty() }
            // Без текста — имя файла из messageFile.
            ?: args["messageFile"].str?.trim()?.takeIf { it.isNotEmpty() }
                ?.substringAfterLast('/')?.substringAfterLast('\\')
                ?.let { "Сообщение из файла «$it»" }
            ?: return null
        // An interrupted call still counts when it produced output.
        if (t.isError || (t.interrupted && t.output == null)) return null
        val res = t.output?.let { Delegations.resultObject(JsonPrimitive(it)) }
        // ok:false, type:"error" или errorCode — отправка не удалась.
        if (res != null) {
            if (res["ok"].bool == false) return null
            if (res["type"].str == "error" || res["errorCode"].str != null) return null
        }
        // The sessionId from the result takes precedence over the argument.
        val target = res?.get("sessionId").str?.takeUnless { it.isBlank() }
            ?: args["sessionId"].str?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return target to words
    }

    // Последние найденные начало и конец хода.
    class Lead {
        private var start: RawMessage? = null
        private var end: RawMessage? = null

        // Поиск границы в ранних страницах уже сделан.
        private var looked = false

        fun advance(rows: List<RawMessage>) {
            for (r in rows.sortedBy { it.seq }) when (boundary(r)) {
                // A Start clears end, so end is always at or after the latest Start. For Start(1),
                // End(2), Start(3), rows() gives only row 3.
                Boundary.Start -> { start = r; end = null }
                Boundary.End -> end = r
                else -> Unit
            }
        }

        // Если окно начинается посреди хода с ответом агента, ищет ближайшую границу хода в более ранних страницах.
        suspend fun reach(window: List<RawMessage>, older: suspend (Long, Int) -> Pair<List<RawMessage>, Boolean>) {
            // The search runs at most once, and only while no boundary is known.
            if (start != null || end != null || looked) return
            val ordered = window.sortedBy { it.seq }
            val body = ordered.takeWhile { boundary(it) == null }
            if (ChatNormalizer.normalize(body).none { it is ChatItem.AgentText }) return
            var before = ordered.first().seq
            repeat(OPENING_PAGES) {
                val (page, more) = older(before, OPENING_ROWS)
                // Rows at or after before are dropped in case pages overlap. Descending order puts
                // the nearest boundary first.
                val ranked = page.filter { it.seq < before }.sortedByDescending { it.seq }
                ranked.firstOrNull { boundary(it) != null }?.let {
                    // Only the nearest boundary is recorded. If it is an End, start stays null.
                    looked = true; advance(listOf(it)); return
                }
                if (!more || ranked.isEmpty()) { looked = true; return }
                before = ranked.last().seq
            }
            looked = true
        }

        fun rows(): List<RawMessage> = listOfNotNull(start, end)
    }

    private enum class Boundary { Start, End }

    private fun boundary(r: RawMessage): Boundary? {
        val b = r.body ?: return null
        val c = b["content"]
        return when {
            b["role"].str == "user" && c["type"].str == "text" -> Boundary.Start
            c["type"].str == "event" && c["data"]["type"].str == "ready" -> Boundary.End
            else -> null
        }
    }

    // Размер страницы и число страниц при поиске начала хода назад.
    const val OPENING_ROWS = 150
    /**
     * This gives at most 5 × 150 = 750 earlier rows.
     */
    const val OPENING_PAGES = 5
}
