/*
 * Holds fixed composable content for a screen that deletes chat content and restores it from a
 * trash: button labels, search text and icon, dialog titles, an explanatory footnote, a notice and
 * a back-button row. Each value is a lambda created once when the object initializes, so the same
 * instance can be passed on every recomposition. Lambdas with a RowScope receiver fit button
 * content, LazyItemScope ones are list items, and plain ones fill slots such as a placeholder,
 * icon or dialog title. None reads state, so each renders the same content every time.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Notice

/**
 * Each val is set once when the object initializes, so every read returns the same lambda
 * instance.
 */
internal object `ComposableSingletons$ChatForgetKt` {
    val `lambda$_364229680`: @Composable RowScope.() -> Unit =
        {
            AppText("Назад")
        }

    val `lambda$1016020807`: @Composable RowScope.() -> Unit =
        {
            AppText("В корзину")
        }

    val `lambda$_44495344`: @Composable RowScope.() -> Unit =
        {
            AppText("Далее")
        }

    val `lambda$1339417966`: @Composable RowScope.() -> Unit =
        {
            AppText("Отмена")
        }

    /**
     * Muted footnote in onSurfaceVariant color and bodySmall style: older records the assistant
     * saved itself may stay on its computer, and any leftovers appear in its settings under
     * Context → Journal.
     */
    val `lambda$_462112729`: @Composable LazyItemScope.() -> Unit =
        {
            AppText(
                text = "На компьютере ассистента могут остаться старые записи этого разговора, которые нейросеть сохранила у себя сама: ZenmeRex удаляет там только то, что точно относится к этому чату. Если он увидит, что что-то осталось, это будет в настройках ассистента: «Контекст» → «Журнал».",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }

    val `lambda$20877163`: @Composable RowScope.() -> Unit =
        {
            AppText("Выбрать все")
        }

    val `lambda$_1801312542`: @Composable RowScope.() -> Unit =
        {
            AppText("Снять все")
        }

    /**
     * Receiver-less slot text reading "Find in trash", shaped for a search-field placeholder.
     */
    val `lambda$_1902624501`: @Composable () -> Unit =
        {
            AppText("Найти в корзине")
        }

    val `lambda$1972223850`: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Outlined.Search,
                contentDescription = null,
            )
        }

    /**
     * Full-width notice: an earlier program version on the assistant's computer erased the
     * memories of this deletion, so only messages can be restored.
     */
    val `lambda$_47676400`: @Composable LazyItemScope.() -> Unit =
        {
            Notice(
                text = "Воспоминания этого удаления не сохранились: их стёрла прежняя версия программы на компьютере ассистента. Вернуть можно только сообщения.",
                modifier = Modifier.fillMaxWidth(),
            )
        }

    val `lambda$140169016`: @Composable RowScope.() -> Unit =
        {
            AppText("Вернуть")
        }

    val `lambda$_496385606`: @Composable RowScope.() -> Unit =
        {
            AppText("Отмена")
        }

    /**
     * Confirmation title asking whether to restore the checked items, matching the Restore and
     * Cancel labels above.
     */
    val `lambda$_796251009`: @Composable () -> Unit =
        {
            AppText("Вернуть отмеченные?")
        }

    val `lambda$1295142355`: @Composable RowScope.() -> Unit =
        {
            AppText("Проверить снова")
        }

    val `lambda$640424753`: @Composable RowScope.() -> Unit =
        {
            AppText("Удалить навсегда")
        }

    val `lambda$1051173939`: @Composable RowScope.() -> Unit =
        {
            AppText("Отмена")
        }

    /**
     * Title for the permanent-deletion confirmation, matching the "Delete permanently" and Cancel
     * labels above.
     */
    val `lambda$511452984`: @Composable () -> Unit =
        {
            AppText("Удалить навсегда?")
        }

    /**
     * Back row: an 18 dp mirrored arrow, a 6 dp gap, then the label "Trash". The icon has no
     * content description, so the text alone names the action for accessibility.
     */
    val `lambda$_1443355938`: @Composable RowScope.() -> Unit =
        {
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
            Spacer(modifier = Modifier.width(6.dp))
            AppText("Корзина")
        }
}
