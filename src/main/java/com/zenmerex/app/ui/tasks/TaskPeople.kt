package com.zenmerex.app.ui.tasks

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.tasks.TaskItem

/**
 * Read-only task↔human resolution. Tasks carry a plain owner label (`TaskOwner.name`);
 * resolving it to an actual roster Assistant or a naming session is done here.
 */
class TaskPeople(
    private val sessions: Map<String, SessionInfo>,
    private val assistants: List<Assistants.Assistant>,
) {
    /** The roster assistant behind a task's owner, if it is a known assistant. */
    fun owner(task: TaskItem): Assistants.Assistant? {
        // Match on the owner's session id first, then on assistant slug + machine.
        assistants.firstOrNull { it.session.id == task.owner.sessionId }?.let { return it }
        return assistants.firstOrNull {
            // An owner without an assistant slug never falls back to a slug match, even when the
            // machine ids agree.
            task.owner.assistant != null &&
                it.slug == task.owner.assistant && it.session.machineId == task.owner.machineId
        }
    }

    /** Display name of a task's owner label, falling back to "Ассистент". */
    fun ownerName(task: TaskItem): String =
        owner(task)?.name ?: task.owner.name ?: "Ассистент"

    /** Display name for an actor id (session id / `app` / `cli` / `daemon:*`). */
    fun who(by: String, task: TaskItem? = null): String {
        // Fixed actor ids are checked before the roster, so they never resolve to an assistant
        // even if a session id had the same text.
        if (by == "app") return "Вы"
        if (by == "cli" || by.startsWith("daemon:")) return "Компьютер"
        // A roster name wins over the task's owner label and the session title.
        assistants.firstOrNull { it.session.id == by }?.name?.let { return it }
        // Not in the roster — resolve it by id via the owner name, then the session title.
        if (task != null && task.owner.sessionId == by) return task.owner.name ?: "Ассистент"
        // Blank titles are skipped so the label falls through to "Ассистент" instead of showing an
        // empty name.
        sessions[by]?.title?.takeIf { it.isNotBlank() }?.let { return it }
        return "Ассистент"
    }

    /** The naming session's title, or `null` if the session is unknown or untitled. */
    fun runTitle(sessionId: String): String? =
        sessions[sessionId]?.title?.takeIf { it.isNotBlank() }
}
