package com.zenmerex.desktop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubble
import androidx.compose.material.icons.outlined.FilterNone
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.NavRow
import com.zenmerex.app.ui.SwitchRow

@Composable
private fun floatingAssistantGroupContent(prefs: DesktopPrefs, windows: Boolean, cloudAccount: String?, account: String?, openChord: FloatingHotkeyChord?, chord: FloatingHotkeyChord?, editingOpen: MutableState<Boolean>, recordReady: State<Boolean>, editing: MutableState<Boolean>, cloudSettings: MutableState<Boolean>, scope: ColumnScope) {
    // Hotkey settings appear only on Windows and only while the floating assistant is on.
    if (prefs.floatingEnabled && windows) {
        Group("Горячие клавиши") {
            hotkeysGroupContent(openChord, prefs, chord, editingOpen, recordReady, editing, this)
        }
    }

    if (prefs.floatingEnabled) Group("Облачка") {
        bubblesGroupContent(prefs, account, cloudSettings, this)
    }

    if (prefs.floatingEnabled && Autostart.available) Group("Запуск") {
        AutostartRow()
    }

    // The input counter needs both a cloud account and Windows.
    if (prefs.floatingEnabled && cloudAccount != null && windows) {
        FloatingInputCounterSettings(prefs, cloudAccount)
    }

    if (prefs.floatingEnabled && account != null) {
        FloatingPomodoroSettings(prefs.pomodoro(account))
    }
}

@Composable
private fun bubblesGroupContent(prefs: DesktopPrefs, account: String?, cloudSettings: MutableState<Boolean>, group: ColumnScope) {
    SwitchRow(
        text = "Ответ — облачком с первой строкой",
        hint = null,
        checked = prefs.floatingReadyBubble,
        onCheckedChange = { prefs.floatingReadyBubble = it },
        icon = Icons.Outlined.ChatBubble,
        hue = Hue.Blue)

    SwitchRow(
        text = "Подсказки без сети",
        hint = null,
        checked = prefs.floatingLocalHints,
        onCheckedChange = { prefs.floatingLocalHints = it },
        icon = Icons.Outlined.Lightbulb,
        hue = Hue.Amber)

    if (account != null) {
        NavRow(
            title = "Локальные облачки",
            hint = "Подборка, тема, частота и длительность",
            icon = Icons.Outlined.FilterNone,
            hue = Hue.Violet,
            onClick = { cloudSettings.value = true })
    }
}

// Makes the picked assistant current and keeps it in the selection.
private fun pickFloatingAssistant(prefs: DesktopPrefs, acc: String, k: String): Unit {
    prefs.setFloatingAssistant(acc, k)
    // A null selection is left untouched; only an existing list gets the picked key appended.
    prefs.floatingSelected(acc)?.let { now ->
        if (!now.contains(k)) {
            prefs.setFloatingSelected(acc, now + k)
        }
    }
    return Unit
}

@Composable
private fun whoGroupContent(who: @Composable ColumnScope.() -> Unit, group: ColumnScope) {
    who(group)
}

@Composable
private fun whereGroupContent(where: @Composable ColumnScope.() -> Unit, group: ColumnScope) {
    where(group)
}

/**
 * The chord is checked against the current open chord, so recording and opening can't share a
 * combination.
 */
private fun recordChordProblem(prefs: DesktopPrefs, it: FloatingHotkeyChord): String? =
    it.problem(prefs.floatingOpenChord())

private fun saveRecordChord(prefs: DesktopPrefs, it: FloatingHotkeyChord?): Unit {
    // Null clears the stored record hotkey.
    prefs.floatingRecordHotkey = it?.encoded
    return Unit
}

/**
 * The record-chord clash is checked before the OPEN shortcut, so OPEN is still rejected when
 * recording already uses it.
 */
private fun openChordProblem(prefs: DesktopPrefs, c: FloatingHotkeyChord): String? = when {
    c == prefs.floatingRecordChord() -> "${c.label} уже записывает помощнику. Выберите другое сочетание."
    // The default OPEN chord skips the general problem() check; every other chord goes through it.
    c == FloatingHotkeyChord.OPEN -> null
    else -> c.problem(null)
}

// A cleared chord is stored as "off"; the default OPEN chord is stored as null.
private fun saveOpenChord(prefs: DesktopPrefs, it: FloatingHotkeyChord?): Unit {
    prefs.floatingOpenHotkey = if (it == null) "off" else if (it == FloatingHotkeyChord.OPEN) null else it.encoded
    return Unit
}

private fun toggleFloatingSelected(prefs: DesktopPrefs, account: String, selected: List<String>, k: String, checked: Boolean): Unit {
    // Checking appends k at the end. Unchecking removes only the first matching entry.
    prefs.setFloatingSelected(account, if (checked) selected + k else selected - k)
    return Unit
}
