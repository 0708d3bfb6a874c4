/*
 * Private desktop settings composables: two section wrappers that render the shortcut list and the
 * 3D avatar page, and a note about Windows account protection.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.TextBlock
import com.zenmerex.desktop.ShortcutsList

/** Список горячих клавиш. */
@Composable
private fun ShortcutsSection(client: HappierClient, onBack: () -> Unit) {
    ShortcutsList()
}

/** Страница 3D-аватара. */
@Composable
private fun Avatar3dSection(client: HappierClient, onBack: () -> Unit) {
    Avatar3dPage()
}

/** Примечание о защите данных учётной записью Windows. */
@Composable
private fun ColumnScope.DesktopAccessNote() {
    // The ColumnScope receiver means this can only be called inside a Column; the two literals
    // join into one paragraph.
    TextBlock(
        "Доступ к данным ZenmeRex защищён паролем вашей учётной записи Windows. Если компьютером " +
            "пользуются другие, заведите им отдельные учётные записи.",
    )
}
