/*
 * Scans the chat list once and folds each maximal run of adjacent notes sharing one non-null group
 * into a NoteGroup, keeping every other item in its original order. Each group's title comes from
 * title. idleGroup builds the peer: or idle: keys, some of which title maps to fixed labels.
 */
package com.zenmerex.app.core.model

import com.zenmerex.app.core.assistants.IdleNotices

/**
 * Collapses runs of consecutive chat notes sharing a group into one
 * [ChatItem.NoteGroup] once the run reaches [MIN] notes.
 *
 * A shorter run stays as plain notes.
 */
object NoteGroups {
    const val MIN = 2

    fun join(items: List<ChatItem>): List<ChatItem> {
        // When no note carries a group, the same list instance is returned without copying.
        if (items.none { it is ChatItem.Note && it.group != null }) return items
        val out = ArrayList<ChatItem>(items.size)
        var i = 0
        while (i < items.size) {
            val note = items[i] as? ChatItem.Note
            val group = note?.group
            if (note == null || group == null) {
                out.add(items[i])
                i++
                continue
            }
            var j = i + 1
            while (j < items.size) {
                // Any non-note item ends the run, so notes split by other items form separate
                // runs.
                val next = items[j] as? ChatItem.Note ?: break
                if (next.group != group) break
                j++
            }
            val run = (i until j).map { items[it] as ChatItem.Note }
            if (run.size >= MIN) {
                // The group id reuses the first note's key: notes keyed a and b give "notes-a".
                out.add(ChatItem.NoteGroup("notes-${note.key}", run, title(group, run)))
            } else {
                out.addAll(run)
            }
            // Skipping past the whole run means each item is emitted exactly once.
            i = j
        }
        return out
    }

    fun title(group: String, notes: List<ChatItem.Note>): String {
        val n = notes.size
        // An unknown group shows the first note's text plus the remaining count, so three notes
        // give "text · и ещё 2".
        return when (group) {
            "idle:held" -> "Закончили ход, но ещё заняты: $n"
            "idle:gone" -> "Сняты подписки: $n"
            "idle:failed" -> "Ход с ошибкой: $n"
            "idle:cancelled" -> "Ход прерван: $n"
            "idle:done" -> "Агенты закончили работу: $n"
            "idle:stopped" -> "Агенты остановились: $n"
            "idle:expired" -> "Подписки истекли: $n"
            "idle:unanswered" -> "Закончили и ждут ответа: $n"
            "peer:done" -> "Ответы ассистентов: $n"
            else -> "${notes.first().text} · и ещё ${n - 1}"
        }
    }

    /** Group key for an idle notice: peer or idle, plus its outcome. */
    fun idleGroup(n: IdleNotices.Notice): String =
        if (n.peer != null) "peer:${n.outcome}" else "idle:${n.outcome}"

}
