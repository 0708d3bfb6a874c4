package com.zenmerex.app.ui.settings

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.PlatformInfo

/** Asks the client to restart the node of the given machine and reports the outcome through the sheet's state. */
internal suspend fun restartNodeJob(
    client: HappierClient,
    machine: MachineInfo,
    status: MutableState<String?>,
    result: MutableState<Boolean?>,
    busy: MutableState<Boolean>,
) {
    val ok = runCatching {
        client.restartNode(machine.id, "компьютер ${PlatformInfo.model}") {
            status.value = it
        }
    }.getOrElse {
        // A thrown error replaces the last progress message and counts as a failed restart.
        status.value = ErrorText.of(it, "Не удалось передать команду")
        false
    }
    result.value = ok
    // Cleared on both paths, after the result is set.
    busy.value = false
}
