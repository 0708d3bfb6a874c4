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
 * None of these lambdas captures anything, so each one is a single shared instance reused on every
 * recomposition.
 */
object `ComposableSingletons$FloatingAssistantSettingsKt` {
  internal val `lambda$-218633500`: @Composable RowScope.() -> Unit = {
    AppText(text = "Сохранить")
  }

  internal val `lambda$-750228680`: @Composable () -> Unit = {
    AppText(text = "Нажмите клавиши здесь")
  }

  internal val `lambda$-813920338`: @Composable RowScope.() -> Unit = {
    AppText(text = "Только текущий помощник")
  }

  internal val `lambda$-883815591`: @Composable () -> Unit = {
    AppText(text = "Сочетание клавиш")
  }

  internal val `lambda$1198199223`: @Composable RowScope.() -> Unit = {
    AppText(text = "Выключить")
  }

  /**
   * The start value is read from Autostart only when this block enters composition. remember keeps
   * it across recompositions, so a change made to Autostart elsewhere shows only after the block
   * leaves and re-enters composition.
   */
  internal val `lambda$1227045226`: @Composable ColumnScope.() -> Unit = {
    var autostart: Boolean by remember { mutableStateOf(Autostart.enabled) }
    SwitchRow(
        title = "Запускать вместе с Windows",
        sub = null,
        checked = autostart,
        icon = Icons.Outlined.PowerSettingsNew,
        hue = Hue.Grey,
        onChange = { v: Boolean ->
          Autostart.setEnabled(v)
          // Re-read so the switch shows the state actually applied.
          autostart = Autostart.enabled
        },
    )
  }

  internal val `lambda$1489633947`: @Composable RowScope.() -> Unit = {
    AppText(text = "Готово")
  }

  internal val `lambda$1786694330`: @Composable RowScope.() -> Unit = {
    AppText(text = "Закрыть настройки")
  }
}
