package com.zenmerex.app.ui.chat

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.net.ConnState
import com.zenmerex.app.core.sync.ExternalOwner
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.ButtonSize
import com.zenmerex.app.ui.PillButton
import kotlinx.coroutines.launch

/** A status line and its optional button (label to click handler). */
private data class Banner(val text: String, val action: Pair<String, () -> Unit>? = null)

/**
 * The single place that tells the user *why* they can't chat, when they can't.
 */
@Composable
fun StatusBanner(
    conn: ConnState,
    session: SessionInfo?,
    machineOnline: Boolean?,
    heldBy: ExternalOwner?,
    onTake: () -> Unit,
    onResume: suspend () -> Unit,
    onTakeOver: () -> Unit,
    onTakeControl: () -> Unit,
    onUnarchive: () -> Unit = {},
    /** Where the machine is right now — phrases the host-offline line. Null → "не в сети". */
    machineNote: String? = null,
    /** The assistant's name, so the dormant-chat line can say "<name> отдыхает".
     *  Null → generic wording. */
    assistantName: String? = null,
    /** The assistant is offline; the dormant-chat line and its resume button are not shown then. */
    asleep: Boolean = false,
    /** When true the dormant-chat line asks to write a message to continue, otherwise to press
     *  the Continue button. */
    wakes: Boolean = true,
) {
    // Keyed on the session id, so switching chats clears a resume flag left over from the previous
    // session.
    var resuming by remember(session?.id) { mutableStateOf(false) }
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val resume: () -> Unit = {
        if (!resuming) {
            resuming = true
            // The flag is cleared even if onResume throws or the coroutine is cancelled, so the
            // button never stays stuck on "Продолжаю…".
            scope.launch { try { onResume() } finally { resuming = false } }
        }
    }
    // Order matters because the first match wins. AuthFailed is also not Connected, so it must be
    // checked before the generic disconnect line. A session that is offline, archived or held
    // elsewhere reports that before its dormant or control state.
    val banner: Banner? = when {
        conn == ConnState.AuthFailed ->
            Banner("Сервер отклонил авторизацию — войдите заново")
        conn != ConnState.Connected ->
            Banner("Нет соединения с сервером · переподключаемся")
        // Only an explicit false shows this line. Null (reachability unknown) falls through to the
        // later checks.
        session != null && machineOnline == false -> {
            // Spell the cause from what we actually know, so the chip doesn't call every offline
            // machine the same thing.
            val note = machineNote ?: "не в сети"
            // A null host becomes an empty string.
            Banner("Компьютер ${session.host ?: ""} $note — сообщения подождут в очереди")
        }
        session?.let { it.archivedAt != null } == true ->
            Banner("Чат в архиве — новое сообщение вернёт его", "Вернуть" to onUnarchive)
        session != null && heldBy != null -> {
            val doing = heldBy.doing?.let { " · $it" } ?: ""
            // The queued sentence is added only when this session has at least one pending
            // message.
            val queued = if (session.pendingCount > 0) "Сообщение отсюда уйдёт, как только чат закроют там. " else ""
            // "Take here" is only offered when Claude ISN'T answering; while it is, the chip says so
            // instead of offering a button.
            val current = if (heldBy.idle) "Чтобы продолжить здесь сейчас — «Забрать сюда»"
                          else "Claude там сейчас отвечает — дождитесь ответа или остановите его на ПК"
            val action = if (heldBy.idle) "Забрать сюда" to onTake else null
            Banner("Чат открыт ${heldBy.where}$doing. $queued$current", action)
        }
        // Only the presence of the metadata key is checked, not its value.
        session != null && session.metadata?.get("directSessionV1") != null && !session.active ->
            Banner("Чат, открытый в окне команд — история только для чтения",
                "Продолжить здесь" to onTakeOver)
        // Dormant: the session is inactive and the assistant is not asleep — offer to resume it.
        session != null && !session.active && !asleep -> {
            val who = assistantName?.let { "$it отдыхает" } ?: "Чат на паузе"
            Banner(if (wakes) "$who · напишите, чтобы продолжить" else "$who · нажмите «Продолжить»",
                (if (resuming) "Продолжаю…" else "Продолжить") to resume)
        }
        // A null controlledByUser counts as not controlled.
        session?.controlledByUser == true ->
            Banner("Сейчас чатом управляет окно команд", "Забрать управление" to onTakeControl)
        else -> null // connected, machine reachable, not held → say nothing
    }
    // The slot only exists when something is wrong.
    AnimatedVisibility(visible = banner != null) {
        Surface(
            modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.surfaceContainerHigh,
        ) {
            Row(
                modifier = androidx.compose.ui.Modifier.padding(start = 16.dp, top = 2.dp, end = 8.dp, bottom = 2.dp).heightIn(min = 36.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    if (banner?.action != null) Icons.Outlined.Info else Icons.Outlined.CloudOff,
                    null,
                    modifier = androidx.compose.ui.Modifier.size(16.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.width(8.dp))
                // During the exit animation banner is already null while this content is still
                // drawn, so these fallbacks keep it renderable.
                AppText(
                    banner?.text ?: "",
                    modifier = androidx.compose.ui.Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
                // enabled follows the resume flag for every action, so any button shown while a
                // resume runs is disabled too.
                banner?.action?.let { (label, fn) ->
                    // Disabled while a resume is in flight so it can't be fired twice.
                    PillButton(
                        label, fn, size = ButtonSize.Small,
                        enabled = !resuming,
                    )
                }
            }
        }
    }
}
