/*
 * Settings UI for moving the program's install folder elsewhere, returning it to the Windows
 * profile, or removing it from this computer. InstallFolderRow shows the current root and opens
 * InstallFolderSheet. The sheet keeps the running operation's stage, a pending move confirmation
 * and the removal dialog's state in remembered Compose state. Confirmed actions call
 * DesktopContainer on Dispatchers.IO. Their stage callbacks are relaunched on the composition's
 * scope to update that state. While a fetch, copy or switch is running, the action buttons are
 * hidden and the sheet ignores dismissal. Progress turns done/total counts into a percentage label
 * and a bar.
 */
package com.zenmerex.desktop.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.DriveFileMove
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.ActionRow
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AlertDialog
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Hint
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.InfoRow
import com.zenmerex.app.ui.LimitBar
import com.zenmerex.app.ui.NavRow
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.SwitchRow
import com.zenmerex.app.ui.TextButton
import com.zenmerex.desktop.DesktopContainer
import com.zenmerex.desktop.DesktopPaths
import com.zenmerex.desktop.LocalAppWindow
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Settings row showing where the ZenmeRex folder is; opens a sheet to move
 * the installation to another folder or remove it from this computer.
 */
@Composable
fun InstallFolderRow(desktop: DesktopContainer) {
    // The sheet is composed only while this flag is true, so its remembered state is dropped on
    // close and starts fresh on the next open.
    var open by remember { mutableStateOf(false) }

    val root = DesktopPaths.installRoot
    // A null install root means ZenmeRex still lives in its default place in the Windows profile.
    val here = root?.path ?: "В профиле Windows"

    NavRow(
        "Папка ZenmeRex",
        "Программа, чаты, ассистенты и модели — в одном месте",
        Icons.Outlined.FolderOpen, here, Hue.Blue
    ) { open = true }

    if (open) InstallFolderSheet(desktop) { open = false }
}

@Composable
private fun InstallFolderSheet(desktop: DesktopContainer, onDismiss: () -> Unit) {
    val window = LocalAppWindow.current
    val scope = rememberCoroutineScope()

    val root = DesktopPaths.installRoot
    // Null means nothing has started in this sheet yet; afterwards it holds the latest stage
    // reported by moveInstall or removeHere.
    var stage by remember { mutableStateOf<InstallMove.Stage?>(null) }
    // A pending move confirmation: the target folder, where null means back to the Windows
    // profile, and the question shown as the dialog title. Any non-null value shows the dialog.
    var asked by remember {
        mutableStateOf<Pair<File?, String>?>(null)
    }
    var removing by remember { mutableStateOf(false) }
    // Bound to the removal dialog's switch and passed to removeHere; it is reset each time the
    // dialog opens.
    var withData by remember { mutableStateOf(false) }

    // Moves the installation to [to] (null: back to the Windows profile), reporting each stage on the UI scope.
    fun move(to: File?) {
        // Clearing the request closes the confirmation dialog before the move begins.
        asked = null
        // Setting a Copying stage at once makes going true. This hides the actions and locks the
        // sheet before the first callback arrives, and Progress shows 0 % until then.
        stage = InstallMove.Stage.Copying(0L, 1L)
        scope.launch(Dispatchers.IO) {
            // Callbacks come from the IO coroutine, so each stage is handed back through a launch
            // on the remembered scope, without Dispatchers.IO, before it is written to Compose
            // state.
            desktop.moveInstall(to) { s -> scope.launch { stage = s } }
        }
    }

    // Failed and null are not counted as running. After a failure the error shows, the actions
    // come back and the sheet can be closed again.
    val going = stage is InstallMove.Stage.Fetching
        || stage is InstallMove.Stage.Copying
        || stage == InstallMove.Stage.Switching

    // The sheet cannot be dismissed while a move is running.
    AdaptiveSheet({ if (!going) onDismiss() }) {
        // weight(1f, false) lets the column take no more than the space left in the sheet, and
        // verticalScroll handles content that does not fit.
        Column(Modifier.weight(1f, false).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 20.dp)) {
            Text("Папка ZenmeRex", Modifier.padding(horizontal = 4.dp), style = MaterialTheme.typography.titleLarge)
            Text(
                "Всё, что ZenmeRex ставит и хранит, лежит в одной папке: " +
                    "программа, чаты, ассистенты, модели голоса и распознавания, " +
                    "агенты этого компьютера. Её можно перенести в любую свою папку, " +
                    "например на другой диск: ZenmeRex скопирует всё туда, сверит, " +
                    "перезапустится уже оттуда и освободит старое место. " +
                    "Claude Code и Codex остаются там, где их поставили.",
                Modifier.padding(4.dp), color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )

            Group {
                InfoRow("Сейчас", root?.path ?: "В профиле Windows (AppData)")
            }

            // Matching on a local copy lets the delegated stage property be smart-cast, so st.done
            // and st.why can be read.
            when (val st = stage) {
                is InstallMove.Stage.Fetching ->
                    Progress("Скачиваю ZenmeRex для переноса", st.done, st.total)
                is InstallMove.Stage.Copying ->
                    Progress("Копирую и сверяю", st.done, st.total)
                // Switching is compared by equality rather than by type, unlike the stages that
                // carry data.
                InstallMove.Stage.Switching ->
                    Hint("Скопировано и сверено. ZenmeRex закроется и через минуту запустится из новой папки", Modifier.padding(top = 8.dp))
                is InstallMove.Stage.Failed ->
                    Notice(st.why, true)
                null -> {}
            }

            // All actions are hidden while an operation runs, so a second move or a removal cannot
            // start on top of it.
            if (!going) {
                Group {
                    ActionRow("Перенести в другую папку…", Icons.Outlined.DriveFileMove) {
                        // The picker runs in a coroutine and its result becomes the pending
                        // request that opens the confirmation dialog.
                        scope.launch { pickFolder(window) { asked = it } }
                    }

                    // Returning to the profile is offered only when a custom root is set; a null
                    // root already means the profile.
                    if (root != null) {
                        ActionRow("Вернуть в профиль Windows", Icons.AutoMirrored.Outlined.Undo) {
                            asked = null to "Вернуть ZenmeRex в профиль Windows (AppData)?"
                        }
                    }

                    ActionRow("Удалить ZenmeRex с этого компьютера…", Icons.Outlined.Delete, true) {
                        // The switch is cleared on every open so an earlier choice to delete data
                        // is not carried over.
                        withData = false
                        removing = true
                    }
                }
            }

            if (removing) {
                AlertDialog(
                    onDismiss = { removing = false },
                    confirm = {
                        TextButton(onClick = {
                            removing = false
                            stage = InstallMove.Stage.Switching
                            scope.launch(Dispatchers.IO) {
                                // Stage was set to Switching before this launch, so the sheet is
                                // already locked while removeHere runs. Its stage updates flow
                                // back the same way as in move.
                                desktop.removeHere(withData) { s -> scope.launch { stage = s } }
                            }
                        }) { Text("Удалить") }
                    },
                    dismiss = {
                        TextButton(onClick = { removing = false }) { Text("Отмена") }
                    },
                    title = { Text("Удалить ZenmeRex?") },
                    message = {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(
                                "Программа удалится, ZenmeRex закроется. Ваш аккаунт, " +
                                    "чаты на сервере и другие устройства останутся."
                            )
                            SwitchRow(
                                "Удалить и данные",
                                "Ассистенты этого компьютера и их память, модели голоса и " +
                                    "распознавания, агенты ZenmeRex. Без этого данные " +
                                    "останутся и подхватятся при новой установке",
                                withData
                            ) { withData = it }
                        }
                    },
                    destructive = true
                )
            }

            // The confirm button passes the stored target to move, which clears this request and
            // closes the dialog.
            asked?.let { (to, question) ->
                AlertDialog(
                    onDismiss = { asked = null },
                    confirm = {
                        TextButton(onClick = { move(to) }) {
                            Text("Перенести")
                        }
                    },
                    dismiss = {
                        TextButton(onClick = { asked = null }) { Text("Отмена") }
                    },
                    title = { Text(question) },
                    message = { Text("Перенести ZenmeRex?") }
                )
            }
        }
    }
}

@Composable
private fun Progress(title: String, done: Long, total: Long) {
    // Both the label and the bar divide by total clamped to at least 1, so a zero total shows 0 %
    // instead of failing.
    Group {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row {
                // Integer percent in Long math: done 50 of total 200 gives 5000 / 200 = 25 %.
                // Overshoot such as 300 of 200 gives 150, which is clamped to 100 %.
                Text(
                    "$title · ${(done * 100 / total.coerceAtLeast(1)).coerceIn(0, 100)} %",
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // Float fraction for the bar: 150 of 600 gives 0.25, and values outside 0..1 are
            // clamped.
            LimitBar((done.toFloat() / total.coerceAtLeast(1)).coerceIn(0f, 1f), modifier = Modifier.fillMaxWidth())
        }
    }
}
