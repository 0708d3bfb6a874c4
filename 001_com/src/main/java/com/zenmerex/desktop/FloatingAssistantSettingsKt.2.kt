package com.zenmerex.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.Button
import com.zenmerex.app.ui.TextButton

@Composable
private fun ColumnScope.hotkeySheetContent(
    dismiss: () -> Unit,
    title: String,
    text: String,
    focus: FocusRequester,
    conflict: (KeyEvent) -> Boolean,
    candidate: MutableState<FloatingHotkeyChord?>,
    error: MutableState<String?>,
    onSave: (FloatingHotkeyChord?) -> Unit,
) {
    val listener = remember(dismiss) { HotkeySheetPreviewKeyListener(dismiss) }
    // Preview key events pass from parent to child, so this listener sees every key before the
    // field's capture listener and can consume it first.
    Column(
        modifier = Modifier.padding(horizontal = 24.dp).onPreviewKeyEvent(listener),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        AppText(title, style = MaterialTheme.typography.titleLarge)
        AppText(text)
        // Captures the pressed chord into the candidate and reports conflicts into the error state
        val captureListener = remember(conflict) { HotkeySheetCaptureKeyListener(conflict, candidate, error) }
        // The field is read-only and ignores typed text; it shows only the captured chord's label,
        // or nothing when there is no candidate.
        AppTextField(
            value = hotkeyCandidate(candidate)?.label.orEmpty(),
            onValueChange = ::ignoreText,
            modifier = Modifier.fillMaxWidth()
                .focusRequester(focus)
                .onPreviewKeyEvent(captureListener),
            readOnly = true,
            singleLine = true,
            label = { AppText("Горячая клавиша") },
            placeholder = { AppText("Нажмите сочетание клавиш") },
            isError = hotkeyError(error) != null,
            supportingText = hotkeyError(error)?.let { message ->
                { errorMessageText(message) }
            },
        )
        AppText(
            text = "Для F1–F5, букв, цифр и пробела нужны два модификатора (Ctrl, Alt, Shift), " +
                "для F6–F11 — хотя бы один. Без модификаторов доступны F13–F24. " +
                "Сочетания Windows — Alt+F4, Ctrl+F4, Shift+F10, с клавишей Windows — заняты.",
            style = MaterialTheme.typography.bodySmall,
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = remember(onSave, dismiss) {
                {
                    // Saving null disables the hotkey; the sheet closes only after the save call
                    // returns.
                    onSave(null)
                    dismiss()
                }
            }) { AppText("Отключить") }
            // Enabled only for a captured chord with no conflict error, so saving never stores a
            // rejected chord.
            Button(
                onClick = remember(onSave, dismiss) {
                    { saveHotkey(onSave, dismiss, candidate) }
                },
                enabled = hotkeyCandidate(candidate) != null && hotkeyError(error) == null,
            ) { AppText("Сохранить") }
        }
        Spacer(Modifier.height(12.dp))
    }
    // Runs once, after composition attaches the focus requester to the field, so key presses reach
    // the capture listener without a click.
    LaunchedEffect(Unit) { focus.requestFocus() }
}
