package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.AlertDialog
import zenmerex.shared.generated.resources.Res
import zenmerex.shared.generated.resources.btn_cancel
import zenmerex.shared.generated.resources.dictation_discard_recording
import zenmerex.shared.generated.resources.dictation_drop_title
import zenmerex.shared.generated.resources.dictation_keep_recording
import zenmerex.shared.generated.resources.dictation_recorded_duration
import org.jetbrains.compose.resources.stringResource

/** Asks whether to drop a recording of [ms] milliseconds; [text] replaces the default message. */
@Composable
fun DropRecordingDialog(
    ms: Long,
    canKeep: Boolean,
    onDismiss: () -> Unit,
    text: String? = null,
    onDrop: () -> Unit
) {
    // Tapping outside and Cancel both call onDismiss, so the caller cannot tell them apart. Only
    // the confirm button calls onDrop.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(Res.string.dictation_drop_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Round the recorded length to whole seconds
                val secs = ((ms + 500L) / 1000L)
                // A non-null text fully replaces the duration line, so secs goes unshown. Rounding
                // is half up: 1499 ms shows 1, 1500 ms shows 2.
                Text(text ?: stringResource(Res.string.dictation_recorded_duration, secs))
                // The hint appears only when canKeep is true. The dialog has no separate keep
                // button, so Cancel is how the recording is kept.
                if (canKeep) {
                    Text(
                        text = stringResource(Res.string.dictation_keep_recording),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        },
        scrollableText = true,
        confirmButton = {
            TextButton(onClick = onDrop) { Text(stringResource(Res.string.dictation_discard_recording)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(Res.string.btn_cancel)) }
        }
    )
}
