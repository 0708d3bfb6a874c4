package com.zenmerex.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Haptics

@Composable
private fun MicButton(
    isRecording: Boolean,
    availability: VoiceAvailability,
    haptics: Haptics,
    onTap: () -> Unit,
    onDraftAppend: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val enabled = availability is VoiceAvailability.Available
    var menu by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    var models by
        androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(emptyList<String>()) }
    Box(modifier) {
        val label = if (isRecording) "Stop dictation" else "Dictate"
        // The model list is refreshed only when dictation starts, not when it stops. A long press
        // always refreshes it before opening the menu.
        IconButton(
            modifier = Modifier.semantics {
                contentDescription = label
                // The button also gets enabled = enabled. This marks it disabled for accessibility
                // services whenever voice is not Available.
                if (!enabled) {
                    disabled()
                }
            },
            enabled = enabled,
            onClick = {
                if (!isRecording) models = ModelCatalog.getSeenModels()
                onTap()
            },
            onLongClick = {
                models = ModelCatalog.getSeenModels()
                menu = true
            },
        ) {
            // The description is null because the button's semantics already carry the label, so
            // it is not announced twice.
            Icon(
                imageVector = if (isRecording) Icons.Filled.Stop else Icons.Filled.Mic,
                contentDescription = null,
            )
        }
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            // Keeps only slugs that findModel resolves and whose downloadSize passes
            // isModelDownloaded, so unknown slugs and models with no size are dropped.
            val downloaded = models.filter { slug -> ModelCatalog.findModel(slug)?.downloadSize?.let { ModelCatalog.isModelDownloaded(it) } == true }
            // With nothing downloaded, a disabled placeholder row stands in for the list. Its
            // click does nothing.
            if (downloaded.isEmpty()) {
                DropdownMenuItem(
                    leadingIcon = {
                        Icon(Icons.Outlined.Mic, contentDescription = null, modifier = Modifier.size(18.dp))
                    },
                    text = { AppText("No models yet", modifier = Modifier.testTag("dictation_model_empty"), color = MaterialTheme.colorScheme.onSurfaceVariant) },
                    onClick = {},
                    enabled = false,
                )
            } else {
                downloaded.forEach { modelSlug ->
                    val model = ModelCatalog.findModel(modelSlug)!!
                    // Tapping a row closes the menu and fires the haptic first. When
                    // App.transcriber is null, the model switch is skipped without any message.
                    DropdownMenuItem(
                        leadingIcon = {
                            Icon(Icons.Outlined.Mic, contentDescription = null, modifier = Modifier.size(18.dp))
                        },
                        text = { AppText(model.displayName + " (" + model.downloadSize + ")") },
                        onClick = {
                            menu = false
                            composerBuzz(haptics)
                            App.transcriber?.switchModel(model)
                        },
                    )
                }
            }
        }
    }
}

/**
 * One full-width row per suggestion. Tapping a row hands it to controller.applySuggestion.
 */
@Composable
private fun SuggestionBar(
    suggestions: List<ChatController.Suggestion>,
    controller: ChatController,
) {
    Column(Modifier.padding(vertical = 4.dp)) {
        suggestions.forEach { sg ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { controller.applySuggestion(sg) }
                    .padding(horizontal = 14.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AppText(
                    sg.label,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Without a detail, the row shows only the label, with no spacer.
                sg.detail?.let {
                    Spacer(Modifier.width(8.dp))
                    AppText(
                        it,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
