/*
 * Shows one update item's release notes in an adaptive sheet: a title made of the item's title and
 * version, the notes rendered as markdown, and a close button. The close button and dismissing the
 * sheet itself both call the same onDismiss.
 */
package com.zenmerex.app.ui.update

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mikepenz.markdown.m3.markdownColor
import com.zenmerex.app.core.update.Changelog
import com.zenmerex.app.core.update.UpdateNotices
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.TextButton
import com.zenmerex.app.ui.chat.ChatMarkdown

/** What is new in [item]'s version: its release notes in a sheet. */
@Composable
fun WhatsNewSheet(item: UpdateNotices.Item, onDismiss: () -> Unit) {
    AdaptiveSheet(onDismiss) {
        // Title and version are joined with one space, so version "2.1" of "App" reads "App 2.1".
        AppText("${item.title} ${item.version}", Modifier.padding(horizontal = 24.dp), style = MaterialTheme.typography.titleLarge)
        // Notes go through Changelog.unwrap before they are rendered. A null note becomes a fixed
        // placeholder that is also unwrapped. weight(1f, fill = false) lets short notes keep their
        // own height, while long ones take only the space left over and scroll inside it.
        ChatMarkdown(
            Changelog.unwrap(item.notes ?: "Описания этой версии нет"),
            markdownColor(),
            modifier = Modifier.fillMaxWidth().weight(1f, fill = false).verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 8.dp),
        )
        // The close button is aligned to the end of the sheet and calls the same onDismiss as the
        // sheet.
        TextButton(onClick = onDismiss, Modifier.align(Alignment.End).padding(end = 12.dp, bottom = 8.dp)) { AppText("Закрыть") }
    }
}
