package com.zenmerex.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.AdaptiveSheet

/** The hotkey recorder sheet. A captured chord is checked with [conflict]; a non-null answer is
 *  shown as the error, otherwise the chord goes to [onSave]. [dismiss] cancels. */
@Composable
private fun HotkeySheet(
    prefs: DesktopPrefs,
    title: String,
    text: String,
    current: FloatingHotkeyChord,
    conflict: (FloatingHotkeyChord) -> String?,
    onSave: (FloatingHotkeyChord) -> Unit,
    dismiss: () -> Unit,
) {
    // Seeded once from the current chord; a later change to current does not reset it while the
    // sheet is open.
    var candidate by remember { mutableStateOf(current) }
    var error by remember { mutableStateOf<String?>(null) }
    val focus = remember { FocusRequester() }
    // Capture is cancelled whenever the sheet leaves composition, whether through save, cancel or
    // close, so recording never outlives the sheet.
    DisposableEffect(prefs) { onDispose { prefs.cancelFloatingHotkeyCapture() } }

    AdaptiveSheet(dismiss, true) {
        // The capture box needs focus so key presses reach it.
        LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
        SheetHeader(title, stringResource(R.string.action_close), dismiss)
        androidx.compose.material3.Text(text, style = mshadBody(), color = MshadMuted)
        Box(
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp)
                .focusRequester(focus).focusable()
                .onPreviewKeyEvent { event ->
                    FloatingHotkeyChord.fromKeyEvent(event)?.let {
                        candidate = it
                        // A newly pressed chord clears the previous conflict message.
                        error = null
                    }
                    // Every key press is consumed, even one that forms no chord, so typed keys
                    // never reach other handlers while the sheet is recording.
                    true
                }
               .background(MshadCard, RoundedCornerShape(22.dp)).padding(horizontal = 14.dp, vertical = 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            Keycap(candidate.displayName, active = true, labelStyle = mshadTitle())
        }
        error?.let { androidx.compose.material3.Text(it, style = mshadBody(), color = MshadMuted, modifier = Modifier.padding(top = 6.dp)) }

        PrimaryButton(
            stringResource(R.string.settings_floating_hotkey_capture_save),
            Modifier.fillMaxWidth().padding(top = 14.dp),
            enabled = candidate.shortcut.isNotEmpty(),
        ) {
            // Conflicts are checked only on save; on a clash the sheet stays open and shows the
            // message. Save stays disabled while the chord has an empty shortcut.
            val clash = conflict(candidate)
            if (clash != null) error = clash else onSave(candidate)
        }
        androidx.compose.material3.Text(
            stringResource(R.string.action_cancel), style = mshadL1(), color = MshadV,
            modifier = Modifier.padding(top = 2.dp)
                .clickable(onClick = dismiss).padding(vertical = 6.dp).align(Alignment.CenterHorizontally),
        )
    }
}
