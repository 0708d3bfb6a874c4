@file:JvmName("AssistantContextSheetKt")
@file:Suppress("FunctionName", "FunctionNaming")

package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.AssistantContext
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.ButtonKind
import com.zenmerex.app.ui.PillButton
import kotlinx.coroutines.launch

@Composable
internal fun SummaryPreviewDialog(
    assistantName: String,
    summary: String,
    onDismiss: () -> Unit
) {
    // Dismissing outside the dialog and tapping the close text both call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Text("Закрыть", modifier = Modifier.clickable { onDismiss() })
        },
        title = {
            Text("Саммари для $assistantName")
        },
        text = {
            val scroll = rememberScrollState()
            Box(modifier = Modifier.fillMaxWidth().verticalScroll(scroll)) {
                // The summary scrolls inside the dialog body, so long text stays reachable.
                AppText(summary, style = MaterialTheme.typography.bodyMedium)
            }
        }
    )
}

@Composable
private fun CompactRow(
    draft: AssistantContext.Draft,
    resolved: AssistantContext.Defaults,
    errors: Map<AssistantContext.Field, String>,
    modelWindow: Long?,
    onSave: (AssistantContext.Draft, compact: Boolean) -> Unit
) {
    // open is not keyed, so the sheet stays open when draft changes.
    var open by remember { mutableStateOf(false) }
    // Compact-tab edits live in their own buffers (PCT / WINDOW), seeded
    // from the draft.
    var pct by remember(draft, resolved) {
        // Keyed on draft and resolved, so a new draft or new defaults replaces any unsaved text. A
        // null value becomes an empty field, which means "use the default".
        mutableStateOf(draft.compactTokenPct?.toString() ?: "")
    }
    // Same reset rule as pct: an empty field leaves the window unset.
    var window by remember(draft, resolved) {
        mutableStateOf(draft.floorTranscriptTokens?.toString() ?: "")
    }
    // Inline error from the last save attempt, shown below the fields.
    var failed by remember { mutableStateOf<String?>(null) }

    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var said by remember { mutableStateOf(false) }

    // Built from an empty Draft rather than from draft, so only the threshold and window text
    // reach onSave. It is rebuilt on every recomposition, so Save always sends the current buffer
    // contents.
    val next = AssistantContext.Draft()
        .withCompactPctText(pct)
        .withFloorTranscriptText(window)

    // Shows the saved label while said is true, then reverts after the delay.
    PillButton(
        text = if (said) "Сохранено" else "Когда сжимать",
        onClick = { open = true },
        kind = ButtonKind.Secondary
    )

    if (open) {
        AdaptiveSheet(onDismiss = { open = false }) {
            Column(
                modifier = Modifier.padding(horizontal = 20.dp).padding(bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                AppText("Когда сжимать", style = MaterialTheme.typography.titleLarge)

                // Token-fullness threshold (%); validation errors come in through [errors].
                AppTextField(
                    value = pct,
                    onValueChange = { value ->
                        // Editing clears the error of the last failed save.
                        pct = value
                        failed = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = {
                        Text("Порог заполнения (%, по умолчанию $DEFAULT_COMPACT_PCT)")
                    },
                    placeholder = { Text(DEFAULT_COMPACT_PCT.toString()) },
                    isError = errors.containsKey(AssistantContext.Field.CompactPct),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    supportingText = {
                        val err = errors[AssistantContext.Field.CompactPct]
                        if (err != null) {
                            Text(err, color = MaterialTheme.colorScheme.error)
                        } else {
                            AppText(
                                "Рекомендация: $RECOMMENDED_COMPACT_PCT%",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    },
                    singleLine = true
                )

                // Transcript-window budget (tokens); the placeholder hints the model window when known.
                AppTextField(
                    value = window,
                    onValueChange = { value ->
                        window = value
                        failed = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = {
                        AppText("okno transcripta (tokenov)")
                    },
                    placeholder = {
                        if (modelWindow != null) {
                            // tokenLabel truncates by integer division: 1_999 shows as "1k tok."
                            // and 2_500_000 as "2M tok.". With no known model window the
                            // placeholder is empty.
                            Text("model okno ${tokenLabel(modelWindow)}")
                        }
                    },
                    isError = errors.containsKey(AssistantContext.Field.CompactWindow),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    supportingText = {
                        val err = errors[AssistantContext.Field.CompactWindow]
                        if (err != null) Text(err, color = MaterialTheme.colorScheme.error)
                    },
                    singleLine = true
                )

                // Save failures appear here, apart from the per-field errors passed in through
                // errors.
                failed?.let {
                    AppText(
                        it,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Only clears the buffers. Nothing is saved until Save is pressed.
                    PillButton(
                        text = "Сбросить к умолчанию",
                        onClick = {
                            pct = ""
                            window = ""
                        },
                        modifier = Modifier.weight(1f),
                        kind = ButtonKind.Secondary,
                        enabled = !busy
                    )
                    // Enabled only when errors is empty. errors comes from the caller, not from
                    // pct or window here.
                    PillButton(
                        text = if (busy) "Сохраняю…" else "Сохранить",
                        onClick = {
                            scope.launch {
                                // busy disables both buttons. It is only reset in finally, which
                                // runs after the confirmation delay, so the buttons stay disabled
                                // for SAVE_CONFIRMATION_MILLIS after a successful save.
                                busy = true
                                failed = null
                                try {
                                    // The second argument is always true here, which marks this as
                                    // a compact-tab save.
                                    onSave(next, true)
                                    // The sheet closes only if onSave returns without throwing. On
                                    // failure it stays open with the typed values kept.
                                    open = false
                                    // Short confirmation after a successful save.
                                    said = true
                                    kotlinx.coroutines.delay(SAVE_CONFIRMATION_MILLIS)
                                    said = false
                                } catch (e: IllegalArgumentException) {
                                    // An IllegalArgumentException's own message is shown verbatim,
                                    // with a generic fallback when it has no message.
                                    failed = e.message ?: "Не удалось сохранить настройки"
                                } catch (t: Throwable) {
                                    // Any other failure gets a generic prefix plus its message.
                                    failed = "Не удалось сохранить: ${t.message ?: "неизвестная ошибка"}"
                                } finally {
                                    busy = false
                                }
                            }
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !busy && errors.isEmpty()
                    )
                }
            }
        }
    }
}

/** Short token count label, e.g. "8k tok.". */
private fun tokenLabel(n: Long): String =
    if (n >= 1_000_000L) "${(n / 1_000_000)}M tok."
    else if (n >= 1_000L) "${(n / 1_000)}k tok."
    else "$n tok."
