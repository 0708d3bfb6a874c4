package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ClearAll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.ItemRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ----- Голос: главная + вложенные редакторы -------------------------------------------------

// Content of the voice page group: the block above, then the block between.
@Composable
private fun ColumnScope.VoiceGroupContent(
    before: @Composable () -> Unit,
    between: @Composable () -> Unit,
) {
    before()
    between()
}

// ----- диалоги / листы ----------------------------------------------------------------------

private fun dismissIfIdle(
    st: AssistantSettingsState,
    onDismiss: () -> Unit,
    asking: MutableState<Boolean>,
    resetting: MutableState<Boolean>,
) {
    // The sheet closes only when no restart, question or reset is running. A dismiss attempt
    // during any of them is dropped, not queued.
    if (!st.restarting && !isAsking(asking) && !isResetting(resetting)) onDismiss()
}

private fun startRestart(
    st: AssistantSettingsState,
    scope: CoroutineScope,
    resultText: MutableState<String>,
    client: HappierClient,
    sess: SessionInfo,
) {
    // The flag is raised synchronously, so the dismiss check and the queue row see the restart at
    // once.
    st.restarting = true
    // The previous result is cleared so that stale text is not shown while the new run is in
    // progress.
    setSaid(resultText, null)
    scope.launch { restartSessionFromSheet(st, client, sess, resultText) }
}

@Composable private fun RestartWaitingCount(n: Int) {
    AppText("$n", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
}

private fun restartWithMachine(
    sess: SessionInfo,
    scope: CoroutineScope,
    rebuilding: MutableState<Boolean>,
    resultText: MutableState<String>,
    client: HappierClient,
) {
    // A session without a machine id returns here, before any flag is set, so the user sees no
    // change.
    val machineId = sess.machineId ?: return
    setAsking(rebuilding, true)
    setSaid(resultText, null)
    scope.launch { restartMachineSession(client, machineId, sess, resultText, rebuilding) }
}

private fun resetWithMachine(
    sess: SessionInfo,
    scope: CoroutineScope,
    resetting: MutableState<Boolean>,
    resultText: MutableState<String>,
    client: HappierClient,
    name: String,
) {
    // As above, a missing machine id leaves the resetting flag and the result untouched.
    val machineId = sess.machineId ?: return
    setResetting(resetting, true)
    setSaid(resultText, null)
    scope.launch {
        resetMachineSession(client, machineId, sess, name, resultText, resetting)
    }
}

/**
 * Строка «убрать сообщения из очереди» с числом ожидающих; повторный тап во время перезапуска
 * ничего не делает.
 */
@Composable
private fun RestartItem(
    st: AssistantSettingsState,
    scope: CoroutineScope,
    client: HappierClient,
    sess: SessionInfo,
    queued: Int,
    resultText: MutableState<String>,
) {
    // The flag is set before the coroutine is launched, so a second tap is ignored even if it
    // arrives before the restart coroutine begins to run.
    val onClick = remember(st, scope, client, sess) {
        {
            if (!st.restarting) {
                st.restarting = true
                scope.launch { restartSessionFromRow(st, client, sess, resultText) }
            }
        }
    }
    ItemRow(
        title = "Убрать сообщения из очереди",
        icon = Icons.Outlined.ClearAll,
        accent = Hue.Red,
        trailing = { RestartWaitingCount(queued) },
        onClick = onClick,
    )
}
