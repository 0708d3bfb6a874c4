/*
 * Defines the keyboard-shortcut cheat sheet as static data and renders it in Compose. SHORTCUTS is
 * a list of (group title, rows) pairs, and each row pairs a key label with an action description.
 * ShortcutsList turns each group into a heading followed by a rounded card of rows, but it does
 * not scroll itself. ShortcutsDialog places that list in an AdaptiveSheet, supplies the scrolling,
 * and routes both the sheet's own dismissal and its Close button to the same onDismiss callback.
 */
package com.zenmerex.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.TextButton
import com.zenmerex.app.ui.theme.monoStyle

/** Шпаргалка «Горячие клавиши» — настоящая ссылка для desktop/мыши. */
val SHORTCUTS = listOf(
    "Сообщение" to listOf(
        "Enter" to "Отправить",
        "Shift+Enter" to "Новая строка",
        "Ctrl+Enter" to "Отправить, даже если Enter — новая строка",
        "Ctrl+B · Ctrl+I" to "Жирный · курсив",
        "Ctrl+E · Ctrl+Shift+X" to "Код · зачёркнутый",
        "Ctrl+V" to "Вставить текст, скриншот или файлы",
        "Правая кнопка" to "Меню сообщения, «Спросить агента»",
        "Ctrl+R" to "Ответить на сообщение под курсором",
        "Ctrl+↑ · Ctrl+↓" to "В поле: выбрать сообщение для ответа выше · ниже (Esc или Ctrl+↓ с нижнего — снять)",
    ),
    "Переходы" to listOf(
        "Ctrl+N" to "Новый чат",
        "Alt+↓ · Alt+↑" to "Следующий · предыдущий чат",
        "Ctrl+K · Ctrl+F" to "Поиск",
        "Ctrl+Shift+F" to "Папки",
        "Ctrl+," to "Настройки",
        "Esc" to "Закрыть экран или окно",
        "Alt+← · Alt+→" to "Назад · вперёд по чатам и экранам",
        "Боковые кнопки мыши" to "Назад · вперёд",
        "Ctrl+\\" to "Скрыть или показать панель чатов",
    ),
    "Вкладки и сетка" to listOf(
        "Ctrl+T" to "Новая вкладка",
        "Ctrl+Tab · Ctrl+Shift+Tab" to "Следующая · предыдущая вкладка",
        "Ctrl+PgDn · Ctrl+PgUp" to "Следующая · предыдущая вкладка",
        "Ctrl+W · средняя кнопка мыши" to "Закрыть вкладку, если их несколько",
        "Перетащить вкладку" to "Переставить, в другое окно или в отдельное окно",
        "Перетащить чат на край" to "Разделить чат на сетку",
    ),
    "Окно" to listOf(
        "Ctrl+= · Ctrl+− · Ctrl+0" to "Крупнее · мельче · обычный размер",
        "Ctrl+колесо мыши" to "Масштаб",
        "Ctrl+W" to "Спрятать в трей",
        "Ctrl+Q" to "Выйти",
        "Ctrl+/ · F1" to "Эта шпаргалка",
    ),
)

@Composable
/**
 * Горячие клавиши как встраиваемый список секций с подписанными строками в desktop-стиле
 * (название действия + клавиша в моно-чипе). Без собственной прокрутки — её задаёт вызывающий.
 */
fun ShortcutsList(modifier: Modifier = Modifier) {
    Column(modifier) {
        // Each group is destructured from its pair. Only the first heading gets 4.dp top padding,
        // so it sits close to whatever is above; later headings get 20.dp to separate them from
        // the previous card. For example, "Сообщение" gets 4.dp and "Переходы" gets 20.dp.
        SHORTCUTS.forEachIndexed { gi, (group, rows) ->
            AppText(
                group,
                modifier = Modifier.padding(
                    start = 4.dp, top = if (gi == 0) 4.dp else 20.dp, bottom = 8.dp,
                ),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surfaceContainer) {
                Column {
                    // A divider is drawn only before rows after the first, so n rows produce n − 1
                    // lines; the nine message rows get eight. Its 16.dp start inset matches the
                    // row's horizontal padding, so each line starts flush with the text.
                    rows.forEachIndexed { i, (keys, what) ->
                        if (i > 0) HorizontalDivider(
                            Modifier.padding(start = 16.dp),
                            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
                        )
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 11.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // weight(1f) gives the description all width left after the chip and
                            // spacer. A long text, such as the Ctrl+↑ hint, wraps instead of
                            // pushing the key chip off the right edge.
                            AppText(what, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                            Spacer(Modifier.width(12.dp))
                            // The modifier order matters here. Clipping comes before background so
                            // the fill gets rounded corners, and padding comes after background so
                            // the spacing falls inside the chip.
                            AppText(
                                keys,
                                Modifier.clip(RoundedCornerShape(8.dp))
                                    .background(MaterialTheme.colorScheme.surfaceContainerHighest)
                                    .padding(horizontal = 8.dp, vertical = 3.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = monoStyle,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Шпаргалка «Горячие клавиши» в адаптивной шторке (Ctrl+/ · F1). */
@Composable
fun ShortcutsDialog(onDismiss: () -> Unit) {
    AdaptiveSheet(onDismiss) {
        AppText("Горячие клавиши", Modifier.padding(horizontal = 24.dp), style = MaterialTheme.typography.titleLarge)
        // weight(1f, fill = false) caps the list at the height left in the sheet but lets it
        // shrink when the content is shorter. This keeps the Close button below it visible while
        // the list scrolls. The padding is applied after verticalScroll, so it scrolls along with
        // the content.
        ShortcutsList(
            Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 8.dp),
        )
        // align(Alignment.End) shows the sheet content is laid out as a column, which also makes
        // the weight above valid.
        TextButton(
            onClick = onDismiss, Modifier.align(Alignment.End).padding(end = 12.dp, bottom = 8.dp),
        ) { AppText("Закрыть") }
    }
}
