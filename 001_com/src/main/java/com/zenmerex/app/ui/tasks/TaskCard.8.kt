package com.zenmerex.app.ui.tasks

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.Delegations
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.tasks.TaskItem
import com.zenmerex.app.ui.chat.ChatRegistry
import com.zenmerex.app.ui.SwitchRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Switch that asks to also send the reopen reason to the assistant's chat.
@Composable
private fun ColumnScope.tellSwitchRow(assistantName: String, tell: MutableState<Boolean>) {
    // The handler is remembered with no key, so it stays bound to the tell state passed on first
    // composition.
    SwitchRow(
        title = "Написать ${Delegations.dative(assistantName)}",
        subtitle = "Сообщением в чат ассистента",
        checked = readTell(tell),
        icon = Icons.Outlined.ChatBubbleOutline,
        onCheckedChange = remember { { checked: Boolean -> onTellChanged(tell, checked) } },
    )
}

// A blank reason is sent as no reason at all.
private fun submitReopen(
    scope: CoroutineScope,
    why: MutableState<String>,
    client: HappierClient,
    task: TaskItem,
    chatRegistry: ChatRegistry,
    owner: Assistants.Assistant,
    onDismiss: () -> Unit,
    error: MutableState<String?>,
    tell: MutableState<Boolean>,
) {
    // Example: "  late  " is sent as "late", and "   " is sent as null.
    val note = whyText(why).trim().takeIf { text -> text.isNotBlank() }
    // The note is read once, before launching, so edits to the reason field after submitting do
    // not change what is sent.
    scope.launch(block = ReopenSubmitBlock(client, task, note, chatRegistry, owner, onDismiss, error, tell))
}

private fun onWhyChanged(why: MutableState<String>, value: String) {
    setWhy(why, value)
}

private fun onTellChanged(tell: MutableState<Boolean>, value: Boolean) {
    setTell(tell, value)
}
