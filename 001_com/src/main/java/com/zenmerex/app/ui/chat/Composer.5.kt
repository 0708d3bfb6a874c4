package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.voice.SttModels
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.DropdownMenuItem

/**
 * Sets the label that screen readers announce for the send button.
 */
private fun SemanticsPropertyReceiver.sendButtonDescription(label: String) {
    contentDescription = label
}

/** Dropdown content of the mic button: lists the recognition models and marks the current one. */
@Composable
private fun ColumnScope.MicButtonMenu(
    controller: ChatController,
    models: MutableState<List<String>>,
    menu: MutableState<Boolean>,
) {
    AppText(
        "Модель распознавания",
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelLarge,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
    )
    // Without an STT server, this note replaces the loading text even when the list is empty. Any
    // ids already in the list are still shown below.
    if (!controller.hasSttServer()) {
        AppText(
            "Речь распознаёт компьютер чата: Whisper small",
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
        )
    } else if (models.value.isEmpty()) {
        AppText(
            "Загружаем список…",
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
        )
    }
    // Read once per composition, so every row compares against the same model. If it matches no
    // listed id, no row shows a check mark.
    val current = controller.sttModel()
    // Picking a row stores that model and closes the menu in one step.
    models.value.forEach { id ->
        DropdownMenuItem(
            text = {
                Column {
                    AppText(SttModels.title(id), style = MaterialTheme.typography.bodyMedium)
                    // Models with no hint show only their title.
                    SttModels.hint(id)?.let {
                        AppText(
                            it,
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            },
            onClick = { controller.setSttModel(id); menu.value = false },
            trailingIcon = {
                if (id == current) {
                    Icon(
                        Icons.Outlined.Check,
                        contentDescription = "Выбрано",
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }
            },
        )
    }
}
