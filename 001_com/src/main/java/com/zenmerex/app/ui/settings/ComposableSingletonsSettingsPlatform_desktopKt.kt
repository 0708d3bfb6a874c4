/*
 * Keeps fixed composable lambdas for desktop settings: a column body with a notice, and two page
 * bodies that ignore both their client and callback arguments.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.TextBlock
import com.zenmerex.desktop.ShortcutsList

/** Composable contents shared by the desktop-specific settings pages. */
object `ComposableSingletons$SettingsPlatform_desktopKt` {
    /**
     * The notice states that access to the data relies on the Windows account password and advises
     * separate accounts for other users.
     */
    internal val `lambda$-1173544744`: @Composable ColumnScope.() -> Unit = {
        TextBlock("Доступ к данным ZenmeRex защищён паролем вашей учётной записи Windows. Если компьютером пользуются другие, заведите им отдельные учётные записи.")
    }

    internal val `lambda$2017640839`: @Composable (HappierClient, () -> Unit) -> Unit = { _, _ ->
        Avatar3dPage()
    }

    internal val `lambda$1827509355`: @Composable (HappierClient, () -> Unit) -> Unit = { _, _ ->
        ShortcutsList()
    }
}
