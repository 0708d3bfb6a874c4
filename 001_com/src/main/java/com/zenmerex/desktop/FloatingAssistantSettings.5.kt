package com.zenmerex.desktop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.NavRow
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.NoticeTone
import com.zenmerex.app.ui.Option
import com.zenmerex.app.ui.PickerRow

@Composable
private fun ColumnScope.hotkeyGroupContent(
  openChord: FloatingHotkeyChord?,
  switchInBar: Boolean,
  hotkeyDelegate: State<Boolean?>,
  prefs: DesktopPrefs,
) {
  // Предупреждаем, только когда регистрация горячей клавиши точно не удалась.
  if (readHotkey(hotkeyDelegate) == false && openChord != null) {
    Notice(
      "Сочетание " + openChord.label + " занято другой программой. Выберите другое " +
        "или открывайте помощника нажатием на аватар.", tone = NoticeTone.Warning)
  }
  // When the switch is shown in the bar, it is not repeated here.
  if (!switchInBar) {
    Group {
      standaloneSwitchContent(prefs, this)
    }
  }
}

private fun onRecordTargetChange(prefs: DesktopPrefs, account: String, it: String) {
  // A blank value comes from the "last active" option, so it is stored as null and clears the
  // saved target for this account.
  prefs.setFloatingRecordTarget(account, it.ifBlank { null })
}

@Composable
private fun ColumnScope.assistantsGroupContent(
  prefs: DesktopPrefs,
  account: String?,
  assistants: List<Assistants.Assistant>,
  selectingDelegate: MutableState<Boolean>,
  selected: List<String>,
) {
  // The whole group is skipped without an account, because the record target is kept per account.
  if (prefs.floatingEnabled && account != null) {
    // Names follow the order of `assistants`, not the order of `selected`.
    val summary = assistants.filter { floatingAssistantGroupKey(it) in selected }.map { it.name }
    NavRow("Ассистенты на экране", null, Icons.Outlined.AutoAwesome, if (summary.isEmpty()) "Не выбраны" else summary.joinToString(", "), tone = Hue.Pink, onClick = { setSelecting(selectingDelegate, true) })

    // Цель записи хранится для каждого аккаунта отдельно.
    val target = prefs.floatingRecordTarget(account)
    // Сохранённая цель, которой нет среди выбранных, показывается с пометкой.
    val shown = assistants.filter { floatingAssistantGroupKey(it) in selected }
    val options =
        buildList {
          // The empty key stands for no saved target; the picker's `target ?: ""` selects it when
          // the stored value is null.
          add(Option("", "Последний активный"))
          shown.mapTo(this) { Option(floatingAssistantGroupKey(it), it.name) }
          // Without this entry, a saved target that is no longer selected would match no option
          // and the picker would have nothing to show as current.
          if (target != null && shown.none { floatingAssistantGroupKey(it) == target }) add(Option(target, "Недоступен — выберите другого"))
        }
    PickerRow(
        "Записывать помощнику",
        options,
        target ?: "",
        if (shown.isEmpty()) "Нет выбранных доступных ассистентов — горячая клавиша не включится" else null,
        icon = Icons.Outlined.Mic,
        tone = Hue.Green,
        onChange = { onRecordTargetChange(prefs, account, it) },
    )
  }
}

private fun onAboveTaskbarChange(prefs: DesktopPrefs, it: Boolean) {
  prefs.floatingAboveTaskbar = it
}

private fun onHideFullscreenChange(prefs: DesktopPrefs, it: Boolean) {
  prefs.floatingHideFullscreen = it
}
