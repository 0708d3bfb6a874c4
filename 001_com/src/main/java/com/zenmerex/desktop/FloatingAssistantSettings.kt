package com.zenmerex.desktop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PowerSettingsNew
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.SwitchRow

/**
 * The RowScope receiver means this label can only be called from inside a RowScope content block.
 */
@Composable private fun RowScope.CloseSettingsLabel() = AppText("Закрыть настройки")

@Composable
private fun ColumnScope.AutostartRow() {
    // The value is read only once, when the row first enters composition. A change made to
    // Autostart elsewhere shows up only after the row is composed again.
    var autostart by remember { mutableStateOf(Autostart.enabled) }
    SwitchRow(
        title = "Запускать вместе с Windows",
        subtitle = null,
        checked = autostart,
        icon = Icons.Outlined.PowerSettingsNew,
        hue = Hue.Grey,
    ) {
        Autostart.enabled = it
        // Re-read so the switch reflects whether the change actually took effect
        autostart = Autostart.enabled
    }
}

@Composable private fun RowScope.OnlyCurrentAssistantLabel() = AppText("Только текущий помощник")
@Composable private fun RowScope.DoneLabel() = AppText("Готово")

@Composable private fun KeyComboLabel() = AppText("Сочетание клавиш")
@Composable private fun PressKeysHereLabel() = AppText("Нажмите клавиши здесь")
@Composable private fun RowScope.DisableLabel() = AppText("Выключить")
@Composable private fun RowScope.SaveLabel() = AppText("Сохранить")
