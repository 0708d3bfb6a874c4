/*
 * Holds ready-made composable lambdas for the chat sheets: button labels, icon buttons, dialog
 * titles and field hints, with Russian text. Each is a top-level val, so every caller shares one
 * lambda instance. Those typed with a RowScope receiver can only be passed to slots whose content
 * runs inside a Row, such as Material3 button content. The others take no receiver and suit title,
 * icon, placeholder and label slots. Nothing here holds state; each lambda just emits fixed text
 * or an icon.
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

/**
 * The suppression silences the composable-naming lint check, which would otherwise flag these
 * lowercase composable-typed vals. The same annotation repeats on every val below.
 */
@Suppress("ComposableName")
internal val autoText: @Composable () -> Unit =
    {
        AppText(
            text = "Авто",
        )
    }

@Suppress("ComposableName")
internal val modelSearchText: @Composable () -> Unit =
    {
        AppText(text = "Поиск модели")
    }

@Suppress("ComposableName")
internal val enableText: @Composable RowScope.() -> Unit =
    {
        AppText(text = "Включить")
    }

@Suppress("ComposableName")
internal val cancelText: @Composable RowScope.() -> Unit =
    {
        AppText(text = "Отмена")
    }

@Suppress("ComposableName")
internal val fullAccessQuestionText: @Composable () -> Unit =
    {
        AppText(text = "Полный доступ?")
    }

/**
 * The full warning text, which says the agent may run any command and change any file on the
 * computer without confirmation. It pairs with the full-access question above.
 */
@Suppress("ComposableName")
internal val agentWarningText: @Composable () -> Unit =
    {
        AppText(
            text = "Агент сможет выполнять любые команды и менять любые файлы на компьютере без подтверждения. Включайте только для доверенных задач.",
        )
    }

@Suppress("ComposableName")
internal val hideText: @Composable RowScope.() -> Unit =
    {
        AppText(text = "Скрыть")
    }

@Suppress("ComposableName")
internal val resendText: @Composable RowScope.() -> Unit =
    {
        AppText(text = "Отправить заново")
    }

@Suppress("ComposableName")
internal val keepText: @Composable RowScope.() -> Unit =
    {
        AppText(text = "Оставить")
    }

/**
 * The colour is read from MaterialTheme at composition time, so this label follows whichever
 * colour scheme is current.
 */
@Suppress("ComposableName")
internal val deleteErrorText: @Composable RowScope.() -> Unit =
    {
        AppText(text = "Удалить", color = MaterialTheme.colorScheme.error)
    }

/**
 * The second argument is the content description that accessibility services read. The same holds
 * for the other icon vals that pass a string.
 */
@Suppress("ComposableName")
internal val upIcon: @Composable () -> Unit =
    {
        Icon(Icons.Outlined.ArrowUpward, "Выше")
    }

@Suppress("ComposableName")
internal val downIcon: @Composable () -> Unit =
    {
        Icon(Icons.Outlined.ArrowDownward, "Ниже")
    }

@Suppress("ComposableName")
internal val editIcon: @Composable () -> Unit =
    {
        Icon(Icons.Outlined.Edit, "Изменить")
    }

@Suppress("ComposableName")
internal val deleteIcon: @Composable () -> Unit =
    {
        Icon(Icons.Outlined.Delete, "Удалить")
    }

/**
 * The icon passes a null description because the text next to it already names the action. An 18
 * dp icon and a 4 dp gap keep it compact beside the label.
 */
@Suppress("ComposableName")
internal val swapSendButtonContent: @Composable RowScope.() -> Unit =
    {
        Icon(Icons.Outlined.SwapHoriz, null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(4.dp))
        AppText(text = "Перебить и отправить")
    }

@Suppress("ComposableName")
internal val saveText: @Composable RowScope.() -> Unit =
    {
        AppText(text = "Сохранить")
    }

/**
 * Shows the same text as cancelText but is its own val, so it is a separate lambda instance. The
 * same is true of cancelText3 and cancelText4.
 */
@Suppress("ComposableName")
internal val cancelText2: @Composable RowScope.() -> Unit =
    {
        AppText(text = "Отмена")
    }

@Suppress("ComposableName")
internal val editMessageText: @Composable () -> Unit =
    {
        AppText(text = "Изменить сообщение")
    }

/**
 * Uses the auto-mirrored back arrow, which flips in right-to-left layouts, while its description
 * reads "up".
 */
@Suppress("ComposableName")
internal val upArrowIcon: @Composable () -> Unit =
    {
        Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Вверх")
    }

@Suppress("ComposableName")
internal val newFolderText: @Composable RowScope.() -> Unit =
    {
        AppText(text = "Новая папка")
    }

@Suppress("ComposableName")
internal val enterPathText: @Composable RowScope.() -> Unit =
    {
        AppText(text = "Ввести путь")
    }

/**
 * The check icon has no description because the label names the action. It keeps the default icon
 * size, with a 6 dp gap before the text.
 */
@Suppress("ComposableName")
internal val selectFolderButtonContent: @Composable RowScope.() -> Unit =
    {
        Icon(Icons.Outlined.Check, null)
        Spacer(modifier = Modifier.width(6.dp))
        AppText(text = "Выбрать эту папку")
    }

@Suppress("ComposableName")
internal val createText: @Composable RowScope.() -> Unit =
    {
        AppText(text = "Создать")
    }

@Suppress("ComposableName")
internal val cancelText3: @Composable RowScope.() -> Unit =
    {
        AppText(text = "Отмена")
    }

/**
 * Fixed sample name text with no bound value.
 */
@Suppress("ComposableName")
internal val projectNameText: @Composable () -> Unit =
    {
        AppText(text = "my-project")
    }

@Suppress("ComposableName")
internal val doneText: @Composable RowScope.() -> Unit =
    {
        AppText(text = "Готово")
    }

@Suppress("ComposableName")
internal val cancelText4: @Composable RowScope.() -> Unit =
    {
        AppText(text = "Отмена")
    }

/**
 * Label or hint text for a field that takes a path on the computer.
 */
@Suppress("ComposableName")
internal val computerPathText: @Composable () -> Unit =
    {
        AppText(text = "Путь на компьютере")
    }
