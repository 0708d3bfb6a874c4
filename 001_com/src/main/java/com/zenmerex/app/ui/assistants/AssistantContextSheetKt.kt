package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.assistants.AssistantContext
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.NavRow
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Compact summary row that opens a sheet for editing, validating and saving the draft. */
@Composable
private fun CompactRow(
    draft: AssistantContext.Draft,
    modelWindow: Long?,
    onSave: suspend (AssistantContext.Draft) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    // Short confirmation shown in the row; it clears itself after three seconds.
    var said by remember { mutableStateOf<String?>(null) }
    // Keyed on the message, so a new one cancels the pending delay and restarts the three seconds.
    LaunchedEffect(said) {
        if (said != null) {
            delay(3_000L)
            said = null
        }
    }

    // The row summarises the compaction settings and opens the sheet.
    val pc = draft.pct.takeIf { it.isNotBlank() }?.let { "При $it\u00a0%" }
    // Lowercase when it follows the percent part: pct "80" and windowK "128" give "При 80 % · окно
    // 128 тыс."; the window alone gives "Окно 128 тыс.".
    val wc = draft.windowK.takeIf { it.isNotBlank() }
        ?.let { "${if (draft.pct.isBlank()) "Окно" else "окно"} $it тыс." }
    val shown = listOfNotNull(pc, wc).joinToString(" · ").ifEmpty { "По умолчанию" }

    NavRow(
        title = "Когда сжимать",
        subtitle = said,
        value = shown,
        onClick = { open = true },
    )

    // The state below lives only while the sheet is open; closing forgets it, so each opening
    // starts from the current draft.
    if (!open) return

    // Edit the fields in local state.
    var pct by remember { mutableStateOf(draft.pct) }
    var window by remember { mutableStateOf(draft.windowK) }
    var busy by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Validation, the form and saving all use this trimmed copy.
    val next = draft.copy(pct = pct.trim(), windowK = window.trim())
    val errors = (AssistantContext.parse(next) as? AssistantContext.Parsed.Bad)?.errors
        ?: emptyMap()
    // Dismissing is ignored while a save is in progress.
    val dismiss = remember { { if (!busy) open = false } }
    val dirty = next != draft
    AdaptiveSheet(onDismiss = dismiss, interactionLocked = dirty) {
        SheetScaffold(
            title = "Когда сжимать",
            primaryLabel = "Сохранить",
            primaryEnabled = errors.isEmpty(),
            busyPrimary = busy,
            error = failed,
            onPrimary = {
                busy = true
                failed = null
                scope.launch {
                    runCatching { onSave(next) }
                        .onSuccess { said = "Настройки сохранены"; open = false }
                        .onFailure { failed = "Не удалось сохранить: ${it.message}" }
                    // Runs after either outcome, so the button leaves its busy state on failure
                    // too.
                    busy = false
                }
            },
            onClose = { if (!busy) open = false },
        ) {
            AssistantContextForm(
                draft = next,
                errors = errors,
                modelWindow = modelWindow,
                onDraftChange = { d ->
                    pct = d.pct
                    window = d.windowK
                },
            )
        }
    }
}
