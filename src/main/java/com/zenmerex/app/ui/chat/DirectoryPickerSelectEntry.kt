package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.sync.HappierClient

/** Выбор записи: передаёт идентификатор машины и путь записи в onPick. */
internal class DirectoryPickerSelectEntry(
    private val machineIdState: MutableState<String?>,
    private val onPick: (String, String) -> Unit,
    private val entry: HappierClient.RemoteEntry
) : () -> Unit {
    override fun invoke() {
        // With no machine selected the click does nothing; onPick never receives a null id.
        machineIdState.value?.let { mid ->
            onPick(mid, entry.path)
        }
    }
}
