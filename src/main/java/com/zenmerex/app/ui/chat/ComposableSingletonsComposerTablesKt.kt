/*
 * Holds the composable content of the composer's table manager (icons and short labels) as vals of
 * one object. Each lambda is built once, when the object is first used, so the same instance can
 * be passed again on every recomposition. The two RowScope lambdas place a 16 dp icon, a 4 dp gap
 * and a label in a row. The rest hold a single icon or a single text.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.AppText

/**
 * Тексты/иконки менеджера таблиц в композере.
 */
internal object ComposableSingletonsComposerTablesKt {
    // Content of the "add row" text button.
    internal val `lambda$442152973`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Add, null, Modifier.size(16.dp))
        Spacer(Modifier.width(4.dp))
        AppText("Строка")
    }

    // Content of the "add column" text button.
    internal val `lambda$1664503236`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Add, null, Modifier.size(16.dp))
        Spacer(Modifier.width(4.dp))
        AppText("Столбец")
    }

    /**
     * Check icon sized 18 dp whose content description means "selected", so accessibility services
     * can report the chosen state.
     */
    internal val `lambda$1561591332`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Check, "выбрано", Modifier.size(18.dp))
    }

    /**
     * The null description leaves this arrow unlabeled for accessibility. The auto-mirrored icon
     * flips in right-to-left layouts.
     */
    internal val `lambda$-2035103967`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null)
    }

    /**
     * Auto-mirrored left arrow labeled "Back", so it also flips in right-to-left layouts.
     */
    internal val `lambda$1422718375`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.KeyboardArrowLeft, "Назад")
    }

    /**
     * Overflow icon whose description means "table actions".
     */
    internal val `lambda$-1409951421`: @Composable () -> Unit = {
        Icon(Icons.Outlined.MoreVert, "Действия с таблицей")
    }

    /**
     * This label and the next two (delete table, column and row) use the theme's error color to
     * mark the destructive actions.
     */
    internal val `lambda$-773606625`: @Composable () -> Unit = {
        AppText("Удалить таблицу", color = MaterialTheme.colorScheme.error)
    }

    internal val `lambda$1641610971`: @Composable () -> Unit = {
        AppText("Удалить столбец", color = MaterialTheme.colorScheme.error)
    }

    internal val `lambda$1968375655`: @Composable () -> Unit = {
        AppText("Удалить строку", color = MaterialTheme.colorScheme.error)
    }
}
