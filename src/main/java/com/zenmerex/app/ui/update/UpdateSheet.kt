/*
 * Shows the update sheet: a header with the offered version, the installed version and the
 * download size, an optional "what's new" section, and an action area chosen by the subtype of
 * UpdateState. UpdateSheetContent gets everything through parameters and callbacks and keeps only
 * the notes-expanded flag of its own. UpdateSheet places it in AdaptiveSheet, where dismissing
 * acts like "Later", and wires history to UpdateCenter. sizeText turns the byte count into the
 * size shown in the header.
 */
package com.zenmerex.app.ui.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.update.UpdateCenter
import com.zenmerex.app.ui.chat.ChatMarkdown
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AppIcon
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Button
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.ProgressBar
import com.zenmerex.app.ui.TextButton
import com.mikepenz.markdown.m3.markdownColor

@Composable
fun UpdateSheetContent(
    state: UpdateState, installed: String,
    onUpdate: () -> Unit, onLater: () -> Unit, onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier,
    onHistory: (() -> Unit)? = null,
) {
    val entry = state.entry
    // rememberSaveable keeps the expanded state when the sheet is recreated, for example on
    // rotation, so the notes stay open.
    var notesOpen by rememberSaveable { mutableStateOf(false) }
    Column(modifier.padding(horizontal = 20.dp).padding(bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // шапка
        Row(verticalAlignment = Alignment.CenterVertically) {
            AppIcon(48.dp)
            Spacer(Modifier.width(14.dp))
            Column {
                AppText("Доступна версия ${entry.version}", style = MaterialTheme.typography.titleLarge)
                AppText("Сейчас $installed · ${sizeText(entry.size)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium)
            }
        }
        // "Что нового": notes встроены в шит
        if (entry.notes != null || onHistory != null) {
            // When notes exist, this button only toggles them inline, and history is then reached
            // through the button inside the expanded block. Without notes, it opens history
            // directly.
            TextButton(
                onClick = { if (entry.notes != null) notesOpen = !notesOpen else onHistory?.invoke() },
                modifier = Modifier.heightIn(min = 44.dp), contentPadding = PaddingValues(horizontal = 0.dp),
            ) { AppText(if (notesOpen) "Скрыть, что нового" else "Что нового") }
        }
        // The block shows only when it is expanded and notes are non-null, so a stale true flag
        // with null notes draws nothing.
        if (notesOpen) entry.notes?.let { notes ->
            Group {
                // The height is capped at 260dp and the content scrolls, so long release notes
                // cannot push the action buttons off the sheet.
                Column(
                    Modifier.fillMaxWidth().heightIn(max = 260.dp)
                        .verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp),
                ) {
                    ChatMarkdown(notes, markdownColor(), modifier = Modifier.fillMaxWidth())
                }
            }
            if (onHistory != null) TextButton(
                onHistory, Modifier.fillMaxWidth().heightIn(min = 44.dp),
            ) { AppText("История версий") }
        }
        // Every state draws its own status text and buttons. Offer, NeedsPermission, Installing
        // and Failed all pair a main action with "Later", and Installing and Failed reuse onUpdate
        // as that main action.
        when (state) {
            is UpdateState.Offer ->
                Buttons("Обновить сейчас", onUpdate, onLater)
            is UpdateState.Downloading -> {
                // percent may be null. Then the label has no suffix and ProgressBar gets null.
                // With 42 the label reads "Скачиваю · 42%" and the bar gets 0.42f.
                val pct = state.percent
                AppText("Скачиваю" + (pct?.let { " · $it%" } ?: ""),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium)
                ProgressBar(pct?.let { it / 100f })
                // Cancel goes to the same onLater callback as "Later" and dismissal; this screen
                // has no separate cancel path.
                TextButton(onLater, Modifier.fillMaxWidth().heightIn(min = 48.dp)) { AppText("Отмена") }
            }
            is UpdateState.NeedsPermission -> {
                AppText("Android спросит один раз: разрешите ZenmeRex устанавливать приложения, затем вернитесь сюда.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium)
                Buttons("Открыть настройки", onOpenSettings, onLater)
            }
            is UpdateState.Installing -> {
                AppText("Подтвердите установку в окне Android. ZenmeRex перезапустится сам.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium)
                Buttons("Установить", onUpdate, onLater)
            }
            is UpdateState.Failed -> {
                AppText(state.message, color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium)
                Buttons("Попробовать ещё раз", onUpdate, onLater)
            }
        }
    }
}

@Composable
private fun Buttons(main: String, onMain: () -> Unit, onLater: () -> Unit) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Button(onMain, Modifier.fillMaxWidth().heightIn(min = 48.dp)) { AppText(main) }
        TextButton(onLater, Modifier.fillMaxWidth().heightIn(min = 48.dp)) { AppText("Позже") }
    }
}

/** [UpdateSheetContent] в адаптивном шите; закрытие равно «Позже». */
@Composable
fun UpdateSheet(
    state: UpdateState, installed: String,
    onUpdate: () -> Unit, onLater: () -> Unit, onOpenSettings: () -> Unit,
) {
    AdaptiveSheet(onDismiss = onLater) {
        UpdateSheetContent(
            state, installed, onUpdate, onLater, onOpenSettings,
            onHistory = { UpdateCenter.showHistory(); onLater() },
        )
    }
}

/**
 * Uses binary units. For megabytes, multiplying by 10 before the integer division keeps one
 * decimal, which is truncated, not rounded. For example, 1,600,000 bytes gives 16,000,000 /
 * 1,048,576 = 15, then 1.5, and finally "1,5 МБ". Exactly 1 MiB gives "1,0 МБ". 2,047 bytes gives
 * "1 КБ", and anything below 1,024, including negatives, prints raw bytes.
 */
fun sizeText(bytes: Long): String = when {
    bytes >= 1 shl 20 -> "${bytes * 10 / (1 shl 20) / 10.0} МБ"
    bytes >= 1 shl 10 -> "${bytes / (1 shl 10)} КБ"
    else -> "$bytes Б"
}.replace('.', ',')
