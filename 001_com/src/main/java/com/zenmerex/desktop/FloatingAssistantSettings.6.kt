package com.zenmerex.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Chat
import androidx.compose.material.icons.outlined.Fullscreen
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Spellcheck
import androidx.compose.material.icons.outlined.VerticalAlignBottom
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.ActionRow
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.NavRow
import com.zenmerex.app.ui.SwitchRow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
private fun ColumnScope.FloatingAssistantGroup(prefs: DesktopPrefs, windows: Boolean) {
    val platform = LocalZenmeRexDesktopPlatform.current
    // Capabilities are recomputed only when the platform instance changes.
    val platformCapabilities = remember(platform) { DesktopPlatformCapabilities.forPlatform(platform) }
    var editingOpen by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf(false) }
    val openChord = remember(prefs.floatingHotkey) { FloatingHotkeyChord.decode(prefs.floatingHotkey) }
    val chord = remember(prefs.floatingRecordHotkey) {
        // A record chord equal to the open-window chord is treated as unset, so the same saved
        // shortcut never drives both actions.
        FloatingHotkeyChord.decode(prefs.floatingRecordHotkey)?.takeIf { it != openChord }
    }
    // Whether the record shortcut can be registered; null while it can't be checked yet.
    val recordReady by produceState<Boolean?>(
        initialValue = null,
        platform,
        editing,
        prefs.floatingEnabled,
        prefs.floatingClosed,
    ) {
        // The support probe runs on the IO dispatcher and runs again whenever the platform, the
        // record editor state, or the enabled or closed flags change. Closing the editor therefore
        // re-checks a newly chosen chord.
        val next = withContext(Dispatchers.IO) {
            platformGlobalRecordHotkeySupport(
                platformCapabilities = platformCapabilities,
                desktopEditorAvailable = canPlaceFloatingIntent(prefs),
                prefs = prefs,
            )
        }
        if (value != next) value = next
    }
    SettingGroup("Плавающий помощник", "Кнопка поверх других окон: для быстрого перехода от черновика к ответу") {
        if (prefs.floatingEnabled) {
            // The taskbar and fullscreen options are offered only on Windows.
            if (windows) {
                SwitchRow(
                    title = "Поверх панели задач",
                    detail = null,
                    checked = prefs.floatingAboveTaskbar,
                    icon = Icons.Outlined.VerticalAlignBottom,
                    hue = Hue.Blue,
                ) { prefs.floatingAboveTaskbar = it }
                SwitchRow(
                    title = "Прятаться при полноэкранных окнах",
                    detail = null,
                    checked = prefs.floatingHideFullscreen,
                    icon = Icons.Outlined.Fullscreen,
                    hue = Hue.Grey,
                ) { prefs.floatingHideFullscreen = it }
            }
            ActionRow(
                if (prefs.floatingClosed) "Вернуть на экран" else "Убрать с экрана",
                if (prefs.floatingClosed) Icons.Outlined.Visibility else Icons.Outlined.VisibilityOff,
            ) {
                // The label, the icon and the action all follow the same closed flag, so the row
                // always offers the opposite of the current state.
                if (prefs.floatingClosed) prefs.showFloating() else prefs.hideFloating()
            }
        }
    }
    Column {
        Group {
            NavRow(
                title = "Открыть окошко",
                icon = Icons.Outlined.Keyboard,
                trailing = openChord?.label ?: "Выключена",
                hue = Hue.Grey,
            ) { editingOpen = true }
            // Decoded again without the open-chord filter, so a record chord that collides with
            // the open one still has a label and a problem to report.
            val saved = FloatingHotkeyChord.decode(prefs.floatingRecordHotkey)
            NavRow(
                title = "Наговорить в черновик",
                // A saved shortcut that no longer decodes to a usable chord explains why it is off.
                detail = if (prefs.floatingRecordHotkey != null && chord == null) {
                    // Uses the chord's own explanation when one decodes, and falls back to a
                    // generic message when the saved value no longer decodes at all.
                    saved?.problem()?.let { "Сохранённое сочетание ${saved.label} отключено. $it" }
                        ?: "Сохранённое сочетание больше не разрешено. Выберите другое."
                } else {
                    // A null readiness means the check hasn't produced an answer, so the row
                    // explains when the shortcut becomes available instead of claiming it is free.
                    when {
                        chord == null -> null
                        recordReady == false -> "Сочетание занято другой программой. Выберите другое."
                        recordReady == true -> null
                        else -> "Доступна, когда ZenmeRex разблокирован и помощник разрешён"
                    }
                },
                icon = Icons.Outlined.Mic,
                trailing = chord?.label ?: "Выключена",
                hue = Hue.Grey,
            ) { editing = true }
        }
        Group {
            SwitchRow(
                title = "Намекать, когда помощник готов ответить",
                detail = "Коротко подсвечивает лапки, статус В сети и надпись «Печатаю».",
                checked = prefs.floatingReadyBubble,
                icon = Icons.Outlined.Chat,
                hue = Hue.Pink,
            ) { prefs.floatingReadyBubble = it }
            SwitchRow(
                title = "Подсказывать по автокорректу локально",
                detail = "Быстрые подсказки без отправки текста агенту; AI остаётся ручным действием.",
                checked = prefs.floatingLocalHints,
                icon = Icons.Outlined.Spellcheck,
                hue = Hue.Pink,
            ) { prefs.floatingLocalHints = it }
        }
    }
    // Only one editor is shown at a time, and the open-window editor wins if both flags are set.
    if (editingOpen || editing) {
        Row(
            Modifier.padding(top = 4.dp, bottom = 10.dp)
                .clip(Radii.well)
                .background(MaterialTheme.colorScheme.surfaceContainerHigh, Radii.well)
                .border(1.dp, MaterialTheme.colorScheme.outline.copy(0.12f), Radii.well)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (editingOpen) {
                FloatingHotkeyEditor(
                    current = prefs.floatingHotkey,
                    // Assigning a shortcut also shows the button.
                    onSet = { encoded ->
                        prefs.floatingHotkey = encoded
                        if (encoded != null) {
                            // Clearing the shortcut (null) leaves the button's visibility
                            // unchanged.
                            prefs.showFloating()
                        }
                    },
                    onClose = { editingOpen = false },
                    modifier = Modifier.weight(1f),
                )
            } else {
                FloatingHotkeyEditor(
                    current = prefs.floatingRecordHotkey,
                    // The record shortcut may not reuse the open-window one.
                    onSet = { prefs.floatingRecordHotkey = it },
                    onClose = { editing = false },
                    forbidden = openChord?.encoded,
                    onBlocked = { taken ->
                        "${taken.label} уже открывает окошко — нужно другое сочетание."
                    },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}
