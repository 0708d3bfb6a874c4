package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.tileFill

/** Scrolls a focused rights window into view and backs it with its hue's tile fill;
 * an unfocused one shows its content unchanged. */
@Composable
private fun RightsWindowFocus(focused: Boolean, hue: Hue, content: @Composable () -> Unit) {
    if (!focused) {
        content()
        return
    }
    val requester = remember { BringIntoViewRequester() }
    // The requester is remembered, so this runs once each time the window becomes focused, not on
    // every recomposition.
    LaunchedEffect(requester) { requester.bringIntoView() }
    Column(
        modifier =
            Modifier
                .bringIntoViewRequester(requester)
                .background(tileFill(hue.color())),
    ) { content() }
}

/**
 * Sheet for adding a folder; a folder already in taken is refused with a message instead of passed
 * to onAdd.
 */
@Composable
private fun AddWindowFolderSheet(
    taken: List<String>,
    onDismiss: () -> Unit,
    onAdd: (String) -> Unit,
) {
    var text by remember { mutableStateOf("") }
    // Message explaining why the entered folder can't be added, if any.
    var why by remember { mutableStateOf<String?>(null) }
    AdaptiveSheet(
        onDismiss = onDismiss,
        ready = text.isNotBlank(),
    ) {
        // Any edit clears the message so a stale refusal never outlives the text it refers to.
        OutlinedTextField(
            value = text,
            onValueChange = {
                text = it
                why = null
            },
            isError = why != null,
            supportingText = why?.let { message -> { Text(message) } },
            singleLine = true,
        )
        // Blank input stays disabled, so the trimmed folder is never empty. "  docs " is checked
        // and added as "docs", with an exact, case-sensitive match.
        TextButton(
            enabled = text.isNotBlank(),
            onClick = {
                val folder = text.trim()
                if (folder in taken) why = "This folder is already added." else onAdd(folder)
            },
        ) { Text("Add") }
    }
}
