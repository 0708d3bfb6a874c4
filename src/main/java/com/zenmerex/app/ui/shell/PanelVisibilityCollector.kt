package com.zenmerex.app.ui.shell

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/** Records each emitted panel visibility in the given state. */
internal class PanelVisibilityCollector(private val panelVisible: MutableState<Boolean>) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Only the latest emission is kept; each write notifies readers of this state.
        panelVisible.value = value
    }
}
