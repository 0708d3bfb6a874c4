/*
 * Everything about permission modes derives from the one per-agent list in permissionOptions. That
 * list drives the picker group, the status note for a mode the list lacks, and the titles, which
 * are looked up across both agents' lists with an unknown mode shown as its raw id and null shown
 * as the computer's own setting.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.Composable
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.ui.ChoiceRow
import com.zenmerex.app.ui.Group

/** The permission modes the [agent] offers, from most careful to no questions at all. */
fun permissionOptions(agent: AgentKind?): List<PermissionOption> = buildList {
    // The order runs from read-only, which is Codex only, through default and plan, which is
    // Claude only, to safe-yolo and yolo. Codex therefore gets four modes, and a null agent gets
    // only default, safe-yolo and yolo.
    if (agent == AgentKind.Codex) add(PermissionOption("read-only", "Только чтение", "Читает файлы, ничего не меняет и не запускает"))
    add(PermissionOption("default", "Спрашивать", "Спросит перед каждым изменением и командой"))
    if (agent == AgentKind.Claude) add(PermissionOption("plan", "Сначала план", "Сначала покажет план и ничего не меняет до согласия"))
    add(PermissionOption("safe-yolo", "Правки без вопросов", "Меняет файлы в папке сам, об остальном спросит"))
    // Only yolo is flagged as dangerous, and the picker passes that flag on to its row.
    add(PermissionOption("yolo", "Без вопросов", "Делает всё сам, не спрашивая", dangerous = true))
}

/**
 * A note over the permission modes when the session's mode is none of [permissionOptions]: it was
 * set on the computer ([host]) in a way this list does not offer. Null when there is nothing to say.
 */
fun permissionStatusNote(session: SessionInfo?, host: String?): String? {
    // A missing session or an unset mode gives no note.
    val mode = session?.permissionMode ?: return null
    // The mode is checked against the session's own agent, so "plan" on a Codex session produces a
    // note.
    if (permissionOptions(session.agent).any { it.id == mode }) return null
    // Without a host name, the note names the computer generically.
    return "На ${host ?: "компьютере"} выбран режим «$mode» — его нет в этом списке."
}

/** The permission modes of [agent] as a group of choices; a tap on another mode calls [onPick] with its id. */
@Composable
fun PermissionsGroup(agent: AgentKind?, mode: String?, enabled: Boolean = true, onPick: (String) -> Unit) {
    Group {
        // Tapping the mode already in use does nothing, so onPick only ever receives a change.
        permissionOptions(agent).forEach { o ->
            ChoiceRow(o.title, o.subtitle, selected = mode == o.id, enabled = enabled, dangerous = o.dangerous,
                onClick = { if (mode != o.id) onPick(o.id) })
        }
    }
}

/** The title of a permission [mode] as the pickers show it; an unknown mode is shown as it is. */
fun permissionTitle(mode: String?): String =
    (permissionOptions(AgentKind.Codex) + permissionOptions(AgentKind.Claude)).firstOrNull { it.id == mode }?.title
        ?: mode ?: "Как на компьютере"
