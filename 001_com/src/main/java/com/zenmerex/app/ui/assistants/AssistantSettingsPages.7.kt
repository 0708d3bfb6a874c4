package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.text.ruPlural
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.Button
import com.zenmerex.app.ui.Hint
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.TextButton

// Content of the character sheet: an editor while the draft has text, a notice once it is saved.
@Composable
private fun ColumnScope.CharacterSheetContent(
    assistant: Assistants.Assistant,
    draft: CharacterDraft,
    onDismiss: () -> Unit,
    restart: (() -> Unit)?,
) {
    Column(
        modifier = Modifier
            .padding(horizontal = 20.dp)
            .padding(bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        AssistantSheetTitle(assistant, "Характер · ${assistant.name}")
        // Read once into a local so the null check below smart-casts it, and the field and the
        // counter show the same value.
        val text = draft.text
        // If the text is null and nothing has been saved yet, only the title is shown.
        if (text != null) {
            AppTextField(
                value = text,
                onValueChange = draft::edit,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 420.dp),
                placeholder = {
                    Text("Каким ${assistant.name} должен быть в разговоре.")
                },
                maxLines = 14,
                minLines = 6,
            )
            Hint(text = "Своими словами, как рассказали бы другу. Это главное в том, как ${assistant.name} отвечает.")
            draft.error?.let {
                AppText(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // length counts UTF-16 code units, so a character outside the basic plane counts
                // as two.
                AppText(
                    "${text.length} ${ruPlural(text.length, "знак", "знака", "знаков")}",
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                if (draft.busy) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                }
                // Cancel stays locked until the running save finishes.
                TextButton(onDismiss, enabled = !draft.busy) { cancelLabel() }
                // Disabled while a save is running or the text is unchanged, so no repeated or
                // no-op saves are started from here.
                Button(
                    onClick = { draft.save() },
                    enabled = !draft.busy && draft.changed,
                ) { saveLabel() }
            }
        } else if (draft.saved) {
            Notice(
                "Сохранено. ${assistant.name} узнает новый характер со следующего запуска.",
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Takes the free width so the buttons sit at the end of the row.
                Spacer(Modifier.weight(1f))
                TextButton(onDismiss) { closeLabel() }
                if (restart != null) {
                    // Shown only when a restart action is supplied. The sheet is dismissed before
                    // restart runs.
                    Button(
                        onClick = {
                            onDismiss()
                            restart()
                        },
                    ) { restartLabel() }
                }
            }
        }
    }
}
