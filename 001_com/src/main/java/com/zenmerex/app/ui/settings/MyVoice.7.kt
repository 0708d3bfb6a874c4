package com.zenmerex.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.RecordVoiceOver
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.update.NodeModules
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.ItemRow
import com.zenmerex.app.ui.people.PeopleRecorder
import kotlinx.coroutines.launch

// Строка модуля «Голоса» на узле: пока модуль не прочитан — статус проверки, иначе его строки
// с действиями установки и обновления.
@Composable
private fun VoicesModule(client: HappierClient, machine: String, onReady: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Null means the module has not been read yet, and the status row is shown.
    var mod by remember { mutableStateOf<NodeModules.Module?>(null) }
    var why by remember { mutableStateOf<String?>(null) }
    var refused by remember { mutableStateOf<String?>(null) }
    var poll by remember { mutableStateOf(0) }
    val platform = LocalContext.current.packageName

    // Запускает действие над модулем на узле и после него перечитывает статус.
    fun call(work: suspend () -> NodeModules.Status) {
        scope.launch {
            // Cleared before each attempt so an earlier message does not outlive a retry.
            refused = null
            // A failure is kept as its message instead of being thrown, so a failed install or
            // update still goes on to the status re-read.
            runCatching { work() }.onFailure { refused = it.message }
            // Bumped after every action, whether it succeeded or failed.
            poll++
        }
    }

    Group {
        // Copied to a local because a delegated state property cannot be smart-cast after the null
        // check.
        val m = mod
        if (m != null) {
            ModuleRows(
                m,
                { call { NodeModules.installVoices(client, machine) } },
                { call { NodeModules.updateVoices(client, machine) } },
                {},
                platform,
                true,
            )
        } else {
            ItemRow(
                "\u041c\u043e\u0434\u0443\u043b\u044c \u00ab\u0413\u043e\u043b\u043e\u0441\u0430\u00bb",
                why ?: "\u041f\u0440\u043e\u0432\u0435\u0440\u044f\u044e\u2026",
                Icons.Outlined.RecordVoiceOver,
                hue = Hue.Green,
            )
        }
    }
}

@Composable
private fun MyVoiceBody(recorder: PeopleRecorder) {
    var recording by remember { mutableStateOf<Recording?>(null) }

    // Запускает диктофон и, если запись пошла, отмечает её текущей.
    fun begin(r: Recording) {
        val start = {
            recorder.start()
            if (recorder.recording) {
                // If the start did not take, the previous recording stays current.
                recording = r
            }
        }
        start()
    }
}
