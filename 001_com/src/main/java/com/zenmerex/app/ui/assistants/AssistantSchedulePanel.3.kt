/*
 * Shows one automation's details in an adaptive sheet: its name, its schedule summary, the chat
 * title and, after failures, its last error, with buttons to run it now, edit it or delete it. The
 * caller supplies the run, edit, delete and dismiss actions. The only state kept here is a
 * remembered flag that controls the delete confirmation dialog.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.R
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AlertDialog
import com.zenmerex.app.ui.AppText

@Composable
private fun ScheduleDetailSheet(
    a: HappierClient.Automation,
    chatTitle: String,
    onDismiss: () -> Unit,
    onRunNow: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    // Starts false, so the dialog stays hidden until the delete button sets it; the value survives
    // recomposition.
    var asking by remember { mutableStateOf(false) }
    // Confirming clears the flag before calling onDelete. Dismissing or cancelling only clears it,
    // so the dialog closes either way.
    if (asking) AlertDialog(
        onDismissRequest = { asking = false },
        title = { AppText(s(R.string.assistant_schedule_delete_title, TARGET_LABEL)) },
        text = { AppText(ss(R.string.assistant_schedule_delete_msg, a.name)) },
        confirmButton = { TextButton({ asking = false; onDelete() }) { AppText(s(R.string.menu_delete)) } },
        dismissButton = { TextButton({ asking = false }) { AppText(s(R.string.dialog_cancel)) } },
    )
    AdaptiveSheet(onDismiss) {
        Column(Modifier.padding(horizontal = 28.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            AppText(a.name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            DetailLine(s(R.string.assistant_schedule_lbl_schedule), scheduleSummary(a.schedule))
            DetailLine(s(R.string.assistant_schedule_lbl_chat), chatTitle)
            // Actionable errors only.
            if (a.failureCount > 0 && !a.lastError.isNullOrBlank()) {
                // Reached only when failureCount is above zero and lastError has non-blank text,
                // so error text with a zero failure count is not shown.
                DetailLine(s(R.string.assistant_schedule_lbl_status), a.lastError)
            }
            // All three buttons get weight 1f, so they split the width left after the 8 dp gaps
            // equally.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onRunNow, modifier = Modifier.weight(1f)) { AppText(s(R.string.assistant_schedule_run_now)) }
                OutlinedButton(onClick = onEdit, modifier = Modifier.weight(1f)) { AppText(s(R.string.assistant_schedule_edit)) }
                // Does not delete; it only raises the flag that shows the confirmation dialog.
                TextButton(onClick = { asking = true }, modifier = Modifier.weight(1f)) {
                    AppText(s(R.string.menu_delete), color = MaterialTheme.colorScheme.error)
                }
            }
            // Adds room below the button row at the bottom of the sheet.
            Spacer(Modifier.height(12.dp))
        }
    }
}
