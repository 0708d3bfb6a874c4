package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.CardSurface

/** One scheduled message as a card: its text, its status (red on failure) and the actions the row offers. */
@Composable
fun ScheduledCard(row: ScheduledRow) {
    CardSurface(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Column(Modifier.padding(12.dp)) {
            AppText(row.text, maxLines = 4)
            AppText(
                row.status, style = MaterialTheme.typography.bodySmall,
                color = if (row.isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
            )
            if (row.spinning) CircularProgressIndicator(Modifier.padding(top = 6.dp))
            else DetailButtons(
                *listOfNotNull(
                    row.onEdit?.let { "Изменить" to it },
                    row.onSendNow?.let { "Отправить сейчас" to it },
                    row.onCancel?.let { "Отменить" to it },
                ).toTypedArray(),
            )
        }
    }
}
