/*
 * Edits one desktop hotkey inline. The chord is captured as keys are pressed, checked against the
 * forbidden chord and the chord's own problem check, and then saved, switched off or left
 * unchanged. FloatingHotkeyEditor holds the captured chord and its error. FloatingHotkeyCapture
 * turns key events into chords, and pressing the shown chord again confirms it.
 * FloatingHotkeyGroup offers preset chords, minus those already taken. AppearDetailField is the
 * settings row that opens the editor and offers a reset.
 */
package com.zenmerex.desktop

import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.NavRow
import com.zenmerex.app.ui.TextButton
import java.awt.event.KeyEvent

/**
 * An inline editor for one hotkey: press a chord in the field, then save it or switch the hotkey
 * off. [current] is the saved chord (encoded); a chord equal to [forbidden] is refused with the
 * text [onBlocked] gives. [onSet] gets the new encoded chord, or null for none.
 */
@Composable
fun FloatingHotkeyEditor(
    current: String?,
    onSet: (String?) -> Unit,
    onClose: () -> Unit,
    forbidden: String? = null,
    onBlocked: (FloatingHotkeyChord) -> String = { it.problem(null).orEmpty() },
    modifier: Modifier = Modifier,
) {
    // Starts from the saved chord, decoded. It is remembered once, so a later change to current
    // does not refresh it.
    var chord by remember { mutableStateOf(FloatingHotkeyChord.decode(current)) }
    // Null means the captured chord may be saved.
    var error by remember { mutableStateOf<String?>(null) }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        KeyComboLabel()
        // The shown chord is passed in as again, so pressing it a second time saves and closes at
        // once, but only while it has no error.
        FloatingHotkeyCapture(
            again = chord,
            modifier = Modifier.fillMaxWidth(),
            onDetect = {},
            onChord = {
                chord = it
                error = if (it.encoded == forbidden) onBlocked(it) else it.problem(null)
            },
            onChordAgain = { if (error == null) { onSet(it.encoded); onClose() } },
        )
        error?.let { AppText(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Switching off saves null and closes.
            TextButton({ onSet(null); onClose() }) { DisableLabel() }
            // Enabled only for a captured chord with no error.
            TextButton({ chord?.let { onSet(it.encoded) }; onClose() }, enabled = chord != null && error == null) { SaveLabel() }
            TextButton(onClose) { DoneLabel() }
        }
    }
}

/**
 * A field that takes a chord as it is pressed: [onChord] gets each new one, [onChordAgain] the chord
 * [again] pressed once more (a confirmation). [onDetect] tells whether the field is listening.
 */
@Composable
internal fun FloatingHotkeyCapture(
    again: FloatingHotkeyChord?,
    modifier: Modifier = Modifier,
    onDetect: (Boolean) -> Unit,
    onChord: (FloatingHotkeyChord) -> Unit,
    onChordAgain: (FloatingHotkeyChord) -> Unit,
) {
    // The capture handler writes a chord into candidate. It is read and cleared right after each
    // key event.
    val candidate = remember { mutableStateOf<FloatingHotkeyChord?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val focus = remember { FocusRequester() }
    // Rebuilt when the shown chord changes.
    val capture = remember(again) {
        hotkeySheetCaptureKey({ null }, candidate, error)
    }
    Box(
        modifier
            .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(8.dp))
            .focusRequester(focus)
            .onFocusChanged { onDetect(it.isFocused) }
            .onPreviewKeyEvent { e ->
                val handled = capture(e)
                // Reports the chord once: as a confirmation when it matches the shown chord,
                // otherwise as a new chord. Clearing candidate next keeps a later key event from
                // reporting it again.
                candidate.value?.let { c -> if (c == again) onChordAgain(c) else onChord(c) }
                candidate.value = null
                // Whether the event was handled comes from the capture handler, not from whether a
                // chord was found.
                handled
            }
            .focusable()
            .padding(12.dp),
    ) {
        // Shows the current chord's label, or a prompt when there is none.
        if (again != null) AppText(again.label) else PressKeysHereLabel()
    }
    // Asks for focus once on first composition, so keys are captured without a click.
    LaunchedEffect(Unit) { focusHotkeyField(focus) }
}

/** The ready-made chords to pick from; those the other hotkey or the system holds are left out. */
@Composable
internal fun FloatingHotkeyGroup(
    prefs: DesktopPrefs,
    value: FloatingHotkeyChord?,
    onValue: (FloatingHotkeyChord) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The chords held by the open and record hotkeys, minus the one being edited. This keeps the
    // current value's own preset in the list.
    val taken = listOfNotNull(prefs.floatingOpenChord(), prefs.floatingRecordChord()) - listOfNotNull(value)
    // OPEN is always offered if not taken. Other presets are offered only when their problem check
    // passes.
    val presets = PRESETS.filter { it !in taken && (it == FloatingHotkeyChord.OPEN || it.problem(null) == null) }
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The preset equal to the current value is shown disabled.
        presets.forEach { c -> TextButton({ onValue(c) }, enabled = c != value) { AppText(c.label) } }
    }
}

/**
 * Offered in this order.
 */
private val PRESETS = listOf(
    FloatingHotkeyChord.OPEN,
    FloatingHotkeyChord(6, KeyEvent.VK_SPACE),
    FloatingHotkeyChord(0, 124),
    FloatingHotkeyChord(0, 125),
)

/** A settings row with its current [value]: tapped (when [editable]) to edit, with a reset while [active]. */
@Composable
internal fun ColumnScope.AppearDetailField(
    title: String,
    text: String,
    value: String,
    active: Boolean,
    available: Boolean,
    editable: () -> Boolean,
    onEdit: () -> Unit,
    onReset: () -> Unit,
) {
    // A tap opens the editor only when editable allows it at tap time.
    NavRow(title, text, value = value, enabled = available, onClick = { if (editable()) onEdit() })
    // The reset button appears only while the setting is active.
    if (active) TextButton(onReset, Modifier.padding(start = 12.dp)) { AppText("Сбросить") }
}
