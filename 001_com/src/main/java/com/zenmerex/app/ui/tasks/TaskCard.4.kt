package com.zenmerex.app.ui.tasks

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ChatMarkdown
import com.zenmerex.app.ui.chat.chatMarkdownColors
import com.zenmerex.app.ui.chat.chatMarkdownTypography
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Dialog
import com.zenmerex.app.ui.ProfileWindow
import com.zenmerex.app.ui.files.fullScreenDialogProperties

/** Shows the task card's body in an always-open profile window. */
@Composable
private fun taskCardProfile(onDismiss: () -> Unit, body: @Composable () -> Unit) =
    ProfileWindow(true, onDismiss) { body() }

/** Shows the task card's body in a full-screen dialog. */
@Composable
private fun taskCardDialog(onDismiss: () -> Unit, body: @Composable () -> Unit) =
    Dialog(onDismiss, fullScreenDialogProperties()) { body() }

/** The task card's content: the task's detail page, closed through [onDismiss]. */
@Composable
private fun taskCardPage(client: HappierClient, ref: String, onOpenChat: (String) -> Unit, onDismiss: () -> Unit) =
    TaskPage(client, ref, onOpenChat, onDismiss)

/**
 * Renders a task's brief as selectable markdown.
 */
@Composable
private fun ColumnScope.taskPageBrief(brief: String) =
    when {
        else -> SelectionContainer(modifier = androidx.compose.ui.Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) { ChatMarkdown(brief, chatMarkdownColors(), chatMarkdownTypography(), Modifier.fillMaxWidth()) }
    }

/** Renders a block of plain text as selectable body text. */
@Composable
private fun ColumnScope.taskPageText(w: String) =
    SelectionContainer {
        // The modifier sets full width before padding, so the text spans the whole column and its
        // 16 dp side insets come out of that width rather than adding to it. The 16 dp and 12 dp
        // insets match the ones the markdown brief puts on its own selection container, so plain
        // and markdown bodies line up.
        AppText(
            w,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            style = MaterialTheme.typography.bodyLarge,
        )
    }
