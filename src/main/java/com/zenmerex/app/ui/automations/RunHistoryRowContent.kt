/*
 * Draws one row of an automation's run history: an icon, the run's label and time, an optional
 * error and an optional open button. The public composable passes its arguments to a private
 * builder, which returns the row as a composable lambda, and then invokes that lambda at once.
 */
package com.zenmerex.app.ui.automations

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.TextButton
import com.zenmerex.app.ui.theme.ExtraColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Returns the row instead of emitting it, so the result must be invoked inside a composable
 * context.
 */
private fun runHistoryRowContent(
    icon: ImageVector,
    color: Color,
    label: String,
    run: HappierClient.AutomationRun,
    sid: String?,
    onOpen: (String) -> Unit,
    extra: ExtraColors,
): @Composable () -> Unit = {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = color)
        Spacer(Modifier.width(10.dp))
        // Weight 1 gives the text column all width left after the icon and button, which pushes
        // the button to the right edge.
        Column(Modifier.weight(1f)) {
            // Russian locale yields Russian month abbreviations, and HH gives a 24-hour clock.
            val f = SimpleDateFormat("d MMM HH:mm", Locale("ru"))
            AppText(
                text = "$label · ${f.format(Date(run.startedAt ?: run.scheduledAt))}",
                style = MaterialTheme.typography.bodyMedium,
            )
            // The message wins over the bare code, and the error line appears only when one of
            // them is non-null.
            val err = run.errorMessage ?: run.errorCode
            if (err != null) {
                AppText(err, style = MaterialTheme.typography.bodySmall, color = extra.danger, maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
        }
        // When sid is null no button is drawn; a tap hands sid to onOpen.
        if (sid != null) {
            TextButton(onClick = { onOpen(sid) }) { AppText("Открыть") }
        }
    }
}

/** One run in the full history: its state, time and error, with «Открыть» when it has a chat. */
@Composable
internal fun RunHistoryRowAction(
    icon: ImageVector,
    color: Color,
    sid: String?,
    onOpen: (String) -> Unit,
    label: String,
    run: HappierClient.AutomationRun,
    extra: ExtraColors,
) = runHistoryRowContent(icon, color, label, run, sid, onOpen, extra)()
