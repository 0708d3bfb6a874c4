/*
 * Holds fixed Russian-language labels and icon content as composable lambdas in top-level vals, so
 * each lambda is created once and reused at every call site. Values typed RowScope.() -> Unit fit
 * row-scoped slots such as a Material3 button body, while plain () -> Unit values fit label, title
 * or icon slots. All text goes through AppText.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.ArrowDownward
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmerex.app.ui.AppText

internal val autoLabel: @Composable () -> Unit = {
    AppText("Авто")
}

internal val modelSearchLabel: @Composable () -> Unit = {
    AppText("Поиск модели")
}

/**
 * The RowScope receiver means this can only be passed where a row-scoped content slot is expected.
 */
internal val enableButtonText: @Composable RowScope.() -> Unit = {
    AppText("Включить")
}

internal val cancelButtonText: @Composable RowScope.() -> Unit = {
    AppText("Отмена")
}

internal val fullAccessQuestion: @Composable () -> Unit = {
    AppText("Полный доступ?")
}

internal val fullAccessDescription: @Composable () -> Unit = {
    AppText("Агент сможет выполнять любые команды и менять любые файлы на компьютере без подтверждения. Включайте только для доверенных задач.")
}

internal val hideButtonText: @Composable RowScope.() -> Unit = {
    AppText("Скрыть")
}

internal val resendButtonText: @Composable RowScope.() -> Unit = {
    AppText("Отправить заново")
}

internal val keepButtonText: @Composable RowScope.() -> Unit = {
    AppText("Оставить")
}

/**
 * The colour is read from the active MaterialTheme when composed, so it follows whatever error
 * colour the theme defines.
 */
internal val deleteButtonText: @Composable RowScope.() -> Unit = {
    AppText("Удалить", color = MaterialTheme.colorScheme.error)
}

/**
 * The row places an 18dp icon, a 4dp gap, then the text, in that order. The null content
 * description means accessibility services announce only the text.
 */
internal val swapAndSendContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.SwapHoriz, null, Modifier.size(18.dp))
    Spacer(Modifier.width(4.dp))
    AppText("Перебить и отправить")
}

internal val saveButtonText: @Composable RowScope.() -> Unit = {
    AppText("Сохранить")
}

/**
 * Renders the same text as cancelButtonText, as do cancelLabel3 and cancelLabel4.
 */
internal val cancelLabel2: @Composable RowScope.() -> Unit = {
    AppText("Отмена")
}

/**
 * The auto-mirrored arrow flips in right-to-left layouts. Accessibility services read the given
 * string as its content description.
 */
internal val upIconMirrored: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Вверх")
}

internal val newFolderButtonText: @Composable RowScope.() -> Unit = {
    AppText("Новая папка")
}

internal val enterPathButtonText: @Composable RowScope.() -> Unit = {
    AppText("Ввести путь")
}

internal val createButtonText: @Composable RowScope.() -> Unit = {
    AppText("Создать")
}

internal val cancelLabel3: @Composable RowScope.() -> Unit = {
    AppText("Отмена")
}

internal val doneButtonText: @Composable RowScope.() -> Unit = {
    AppText("Готово")
}

internal val cancelLabel4: @Composable RowScope.() -> Unit = {
    AppText("Отмена")
}
