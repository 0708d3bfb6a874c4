package com.zenmerex.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Button
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.RowDivider
import com.zenmerex.app.ui.SwitchRow
import com.zenmerex.app.ui.TextButton

// Marks the hotkey as being edited while the sheet is shown.
private fun DisposableEffectScope.hotkeySheetEffect(prefs: DesktopPrefs): DisposableEffectResult {
    // The flag is raised as the sheet enters composition and lowered in onDispose, so it cannot
    // stay set after the sheet leaves.
    prefs.setFloatingHotkeyEditing(true)
    return onDispose { prefs.setFloatingHotkeyEditing(false) }
}

@Composable
private fun HotkeySheetText(text: String) {
    AppText(text)
}

/**
 * Ignores every change; the argument is never used.
 */
private fun hotkeySheetOnChange(it: String) = Unit

private fun hotkeySheetSave(
    candidate: MutableState<FloatingHotkeyChord?>,
    onSave: (FloatingHotkeyChord) -> Unit,
    dismiss: () -> Unit,
) {
    // Requires hotkeySheetChord to return a chord here, otherwise the !! throws and the sheet
    // stays open. onSave runs before dismiss.
    onSave(hotkeySheetChord(candidate)!!)
    dismiss()
}

@Composable
private fun ColumnScope.FloatingAssistantGroupBody(
    prefs: DesktopPrefs,
    account: String,
    selecting: MutableState<Boolean>,
    assistants: List<Assistants.Assistant>,
    selected: List<String>,
) {
    // Padding comes before the scroll, so content scrolls inside the 24dp inset.
    Column(
        modifier = Modifier.padding(24.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        AppText("\u0410\u0441\u0441\u0438\u0441\u0442\u0435\u043d\u0442\u044b \u043d\u0430 \u044d\u043a\u0440\u0430\u043d\u0435", style = MaterialTheme.typography.titleLarge)
        AppText(
            "\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u043e\u0434\u043d\u043e\u0433\u043e \u0438\u043b\u0438 \u043d\u0435\u0441\u043a\u043e\u043b\u044c\u043a\u0438\u0445. \u0418\u0445 \u043c\u043e\u0436\u043d\u043e \u043f\u0435\u0440\u0435\u043c\u0435\u0449\u0430\u0442\u044c \u043d\u0435\u0437\u0430\u0432\u0438\u0441\u0438\u043c\u043e, \u0432 \u0442\u043e\u043c \u0447\u0438\u0441\u043b\u0435 \u043d\u0430 \u0440\u0430\u0437\u043d\u044b\u0435 \u043c\u043e\u043d\u0438\u0442\u043e\u0440\u044b.",
        )
        Group {
            // An empty list still shows the group, with only this hint inside.
            if (assistants.isEmpty()) {
                AppText("\u041f\u043e\u043a\u0430 \u043d\u0435\u0442 \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u044b\u0445 \u0430\u0441\u0441\u0438\u0441\u0442\u0435\u043d\u0442\u043e\u0432. \u0414\u043e\u0431\u0430\u0432\u044c\u0442\u0435 \u0438\u0445 \u0432 \u043e\u0441\u043d\u043e\u0432\u043d\u043e\u043c \u043e\u043a\u043d\u0435.", modifier = Modifier.padding(16.dp))
            }
            // Dividers go between rows only, so three assistants give two dividers.
            assistants.forEachIndexed { index, a ->
                if (index > 0) RowDivider()
                // Selection is matched by this key, not by display name.
                val k = floatingAssistantKey(a)
                SwitchRow(
                    a.name,
                    null,
                    k in selected,
                    onCheckedChange = { checked -> floatingAssistantToggle(prefs, account, selected, k, checked) },
                )
            }
        }
        TextButton(onClick = { prefs.setFloatingSelected(account, null) }) {
            AppText("\u0417\u0430\u043a\u0440\u044b\u0442\u044c \u0432\u0441\u0435\u0445 \u0430\u0441\u0441\u0438\u0441\u0442\u0435\u043d\u0442\u043e\u0432")
        }
        // Each switch already saved its change, so this only leaves selection mode.
        Button(onClick = { setFloatingAssistantSelecting(selecting, false) }, modifier = Modifier.align(Alignment.End)) {
            AppText("\u0413\u043e\u0442\u043e\u0432\u043e")
        }
    }
}
