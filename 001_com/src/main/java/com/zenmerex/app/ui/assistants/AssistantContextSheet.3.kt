package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.zenmerex.app.core.assistants.AssistantContext
import com.zenmerex.app.ui.AppText
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Collapsible row for the context-compaction settings. It edits a copy of draft and hands it to
 * onSave only when the check button is pressed.
 */
@Composable
private fun CompactRow(
    draft: AssistantContext.Draft,
    modelWindow: Long?,
    onSave: suspend (AssistantContext.Draft) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    var said by remember { mutableStateOf(false) }
    // Ввод держим как текст: поле не должно мигать и сбрасывать курсор на каждый символ.
    var pct by rememberSaveable(draft) {
        // Stored as a fraction but shown as a whole percent, e.g. 0.8 becomes "80" and 0.755
        // rounds to "76".
        mutableStateOf(draft.compactThresholdPct?.let { (it * 100).roundToInt().toString() }.orEmpty())
    }
    var window by rememberSaveable(draft) {
        mutableStateOf(draft.compactRetainWindow?.toString().orEmpty())
    }
    var busy by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Rebuilt on every recomposition. An empty or non-numeric field becomes null, and "50" becomes
    // 0.5.
    val next = draft.copy(
        compactThresholdPct = pct.toIntOrNull()?.div(100.0),
        compactRetainWindow = window.toIntOrNull(),
    )
    // The save button stays disabled while any field fails validation, including percents up to
    // 999 that the three-digit filter still lets through.
    val errors: Map<AssistantContext.Field, String> = AssistantContext.validate(next)

    Column {
        Row(modifier = Modifier.clickable { open = !open }) {
            AppText("Сжатие объёма контекста")
            if (said) {
                Icon(Icons.Default.Check, contentDescription = null)
            }
        }
        if (open) {
            OutlinedTextField(
                value = pct,
                // В поле процента — только цифры, не больше трёх.
                onValueChange = {
                    pct = it.filter { c -> c.isDigit() }.take(3)
                    failed = null
                },
                supportingText = {
                    AppText(errors[AssistantContext.Field.CompactPct] ?: "От 1 до 100; чем меньше, тем раньше.")
                },
                isError = failed != null || errors[AssistantContext.Field.CompactPct] != null,
            )
            OutlinedTextField(
                value = window,
                // В поле окна — только цифры, не больше четырёх.
                onValueChange = {
                    window = it.filter { c -> c.isDigit() }.take(4)
                    failed = null
                },
                label = {
                    // Окно модели показываем в тысячах токенов.
                    AppText(modelWindow?.let { "окно модели · " + it / 1000 } ?: "окно модели")
                },
                supportingText = {
                    AppText(errors[AssistantContext.Field.CompactWindow] ?: "От 100 до 1000.")
                },
                isError = failed != null || errors[AssistantContext.Field.CompactWindow] != null,
            )
            failed?.let { AppText(it) }
            IconButton(
                onClick = {
                    busy = true
                    scope.launch {
                        try {
                            onSave(next)
                            // The sheet closes and the check mark appears only after a successful
                            // save. The mark is never cleared here.
                            open = false
                            said = true
                        } catch (e: Exception) {
                            // A failure keeps the sheet open and marks both fields until the next
                            // edit.
                            failed = e.message ?: "Не удалось обновить настройку"
                        } finally {
                            busy = false
                        }
                    }
                },
                enabled = !busy && errors.isEmpty(),
            ) {
                Icon(Icons.Default.Check, contentDescription = null)
            }
        }
    }
}
