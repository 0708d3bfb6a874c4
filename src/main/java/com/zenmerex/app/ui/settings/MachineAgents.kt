/*
 * Lists the agent tools known to AgentTools for one computer, showing only those the computer
 * reported. Detection runs in a LaunchedEffect keyed by the machine, the refresh counter and a
 * local again counter. Installs and updates run on the composable's scope through AgentInstall
 * calls, stream their step into working, and bump again when they finish, so detection runs
 * afresh. All state is keyed by m.id, so switching computers starts clean. Buttons are off while
 * working is set, so one install or update runs at a time.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SmartToy
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.AgentInstall
import com.zenmerex.app.core.sync.AgentTools
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.term.TerminalLaunch
import com.zenmerex.app.ui.ButtonKind
import com.zenmerex.app.ui.ButtonSize
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Hint
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.ItemRow
import com.zenmerex.app.ui.NavRow
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.PillButton
import com.zenmerex.app.ui.RowDivider
import kotlinx.coroutines.launch

/**
 * The agent programs on computer [m]: each one's version and sign-in, with installing, updating
 * and signing in (in a terminal through [onTerminal]). A change of [refresh] asks the computer
 * again; [onSubscriptions] opens the subscriptions page.
 */
@Composable
fun MachineAgents(
    client: HappierClient,
    m: MachineInfo,
    onTerminal: (TerminalLaunch) -> Unit,
    refresh: Int = 0,
    onSubscriptions: () -> Unit = {},
) {
    // Installs and updates are launched here rather than in the effect, so a re-run of detection
    // does not cancel them.
    val scope = rememberCoroutineScope()
    // Null until the first answer; an empty map when the computer could not be asked.
    var found by remember(m.id) { mutableStateOf<Map<String, AgentTools.Found>?>(null) }
    // The tool being installed or updated, with its last step.
    var working by remember(m.id) { mutableStateOf<Pair<String, String?>?>(null) }
    // Holds the last detection or install failure and is shown as a notice under the group.
    var error by remember(m.id) { mutableStateOf<String?>(null) }
    // Bumped after every install or update attempt, which restarts the detection effect.
    var again by remember(m.id) { mutableIntStateOf(0) }
    LaunchedEffect(m.id, refresh, again) {
        // Only the very first run, with refresh and again both at 0, passes refresh = false; every
        // re-ask passes true. A failure sets the error and leaves found as an empty map, which
        // ends the waiting hint.
        found = runCatching { AgentTools.detect(client, m.id, refresh = refresh > 0 || again > 0) }
            .onFailure { error = ErrorText.of(it, "нет связи с компьютером") }
            .getOrDefault(emptyMap())
    }
    // Clears the error and marks the tool busy with no step yet, before launching, so its row
    // switches to the busy status at once.
    fun run(tool: AgentTools.Tool, update: Boolean) {
        error = null
        working = tool.id to null
        scope.launch {
            val calls = AgentInstall.calls(client, m.id)
            val onProgress = { p: AgentInstall.Progress -> working = tool.id to p.step }
            val r = runCatching {
                // An update is given the tool's last detected state, while an install starts
                // without one.
                if (update) AgentTools.update(calls, tool, found?.get(tool.id), onProgress)
                else AgentTools.install(calls, tool, onProgress = onProgress)
            }
            // A result that is not ok but has a blank message falls back to the tool's title with
            // a generic failure note.
            r.onSuccess { if (!it.ok) error = it.message.ifBlank { "${tool.title}: не получилось" } }
                .onFailure { error = ErrorText.of(it, "нет связи с компьютером") }
            // Reached on success and failure alike, so the busy mark is always lifted and the list
            // is always re-read.
            working = null
            again++
        }
    }
    Group("Агенты") {
        val all = found
        if (all == null) Hint("Спрашиваю компьютер…")
        AgentTools.all.forEachIndexed { i, tool ->
            val f = all?.get(tool.id) ?: return@forEachIndexed
            if (i > 0) RowDivider()
            val busy = working?.first == tool.id
            // Precedence: busy, missing, too old, not signed in, then version and account. With
            // version "1.2" and no minVersion, the too-old line ends in "новее". With no version
            // and loggedIn false, the text starts with " · ", which trim(' ', '·') removes so only
            // the note is left.
            val status = when {
                busy -> working?.second?.let { "устанавливаю · $it" } ?: "устанавливаю…"
                !f.available -> "не установлен"
                f.belowMinimum -> "${f.version ?: ""} — нужна ${f.minVersion ?: "новее"}".trim()
                f.loggedIn == false -> "${f.version ?: ""} · не выполнен вход".trim(' ', '·')
                else -> listOfNotNull(f.version, f.account).joinToString(" · ")
            }
            ItemRow(
                tool.title, status, Icons.Outlined.SmartToy,
                hue = if (f.available && f.loggedIn != false) Hue.Green else Hue.Grey,
                hollow = !f.available,
                trailing = {
                    when {
                        // A busy row shows no button, and the step appears in its status instead.
                        busy -> {}
                        !f.available -> PillButton("Установить", { run(tool, false) }, size = ButtonSize.Small, enabled = working == null)
                        f.belowMinimum || f.updateAvailable -> PillButton("Обновить", { run(tool, true) }, kind = ButtonKind.Secondary, size = ButtonSize.Small, enabled = working == null)
                        // The sign-in button appears only when TerminalLaunch.signIn gives a
                        // launch for this tool and OS. Unlike install and update, it is not
                        // blocked while another tool is working.
                        f.loggedIn == false -> TerminalLaunch.signIn(m.id, tool.id, tool.title, m.isWindows)?.let { launch ->
                            PillButton("Войти", { onTerminal(launch) }, kind = ButtonKind.Secondary, size = ButtonSize.Small)
                        }
                    }
                },
            )
        }
        // An empty answer with no error means the computer replied but listed nothing. When the
        // call failed, the notice below explains it instead.
        if (all != null && all.isEmpty() && error == null) Hint("Компьютер не ответил, какие агенты на нём есть")
        RowDivider()
        NavRow(title = "Подписки агентов", icon = Icons.Outlined.SmartToy, hue = Hue.Violet, onClick = onSubscriptions)
    }
    error?.let { Notice(it, true) }
}
