package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.TextBlock

/** Подсказка для пустого списка компьютеров. */
@Composable
private fun ColumnScope.NoComputersHint() {
    // Shown when the account lists no computers; the text tells the user how to add one.
    TextBlock("Компьютеров пока нет. Поставьте ZenmeRex на компьютер и войдите в тот же аккаунт.")
}

/** Подсказка для компьютера, которого нет в аккаунте. */
@Composable
private fun ColumnScope.ComputerNotInAccountHint() {
    TextBlock("Компьютер больше не в аккаунте")
}

/** Пустой блок без содержимого. */
@Composable
private fun EmptyPlaceholder() {
}

/** Надпись кнопки «Удалить компьютер». */
@Composable
private fun RowScope.DeleteComputerButtonText() {
    // The RowScope receiver lets this go straight into a button's content slot.
    AppText("Удалить компьютер")
}

/** Надпись кнопки «Отмена». */
@Composable
private fun RowScope.CancelButtonText() {
    AppText("Отмена")
}

/** Текст при отсутствии показаний. */
@Composable
private fun ColumnScope.NoRecordsText() {
    // Callable only inside a Column, because of the ColumnScope receiver.
    TextBlock("Показаний пока нет")
}
