package com.zenmerex.app.ui.assistants

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalClipboardManager
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.ui.common.ActionRow
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.CircleButton
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun RightsIssueSheet(
    issue: RightsIssue,
    place: String,
    host: String,
    cage: AssistantSandboxState,
    onDismiss: () -> Unit,
    onFix: () -> Unit,
) {
    val showRaw = remember { mutableStateOf(false) }
    val clipboard = LocalClipboardManager.current

    // Команду входа показываем, только если модулю нужен вход.
    val command = if (issue.needsLogin) {
        "happier mcp login <адрес модуля>"
    } else null

    AdaptiveSheet(onDismiss = onDismiss) {
        RightsIssueSheetContent(issue, place, command, host, cage, showRaw, clipboard, onDismiss, onFix, this)
    }
}

/** Запускает изменение, если сохранение ещё не идёт; ошибку кладёт в [failed]. */
private fun rightsQuestionsSave(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    failed: MutableState<String?>,
    change: suspend () -> Unit,
) {
    // A second tap while a save is running is ignored, so only one change runs at a time.
    if (saving.value) return
    // Clear the previous error so a fresh attempt doesn't show a stale message.
    saving.value = true; failed.value = null
    scope.launch {
        try {
            change()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            failed.value = ErrorText.of(e, "проверьте связь")
        } finally {
            saving.value = false
        }
    }
}

@Composable
private fun pageBarCloseAction(onClose: (() -> Unit)?) {
    if (onClose != null) {
        CircleButton(
            icon = Icons.Outlined.Close,
            contentDescription = "Закрыть",
            onClick = onClose,
        )
    }
}

@Composable
private fun warningRow(navigation: RightsNavigation) {
    ActionRow(
        "← Требует внимания",
        Icons.Outlined.WarningAmber,
        onClick = remember(navigation) { { navigation.back() } },
    )
}
