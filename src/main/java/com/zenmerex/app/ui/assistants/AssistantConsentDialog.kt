package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.AssistantConsent
import com.zenmerex.app.ui.chat.LocalThumb
import com.zenmerex.app.ui.AlertDialog
import com.zenmerex.app.ui.TextButton
import java.io.File

/**
 * One dialog shape for the optional channels: a title, the plain words of what
 * the channel sees and what asking it can do, and an Allow / Not now pair.
 * What it asks — a task that is waiting for this, a photo just taken — is
 * shown only when there is something to show.
 */
@Composable
fun AssistantConsentDialog(
    channel: AssistantConsent.Channel,
    waiting: String?,
    onAllow: () -> Unit,
    onDismiss: () -> Unit,
    /** The photo just taken, if that is what this is asking about. */
    picture: File? = null,
) {
    // Back or a tap outside calls the same onDismiss as Not now, so every way out other than Allow
    // is handled alike.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onAllow) { Text("Allow") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Not now") } },
        title = { Text(channel.title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(channel.words)
                // A null or blank waiting text adds no row, so the 10 dp spacing never leaves an
                // empty gap.
                if (!waiting.isNullOrBlank()) Text(waiting)
                // With no picture, only the channel's words and any waiting text are shown.
                picture?.let {
                    LocalThumb(it, 160.dp, true) {}
                }
            }
        },
    )
}
