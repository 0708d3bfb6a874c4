/*
 * Holds three fixed composable lambdas, two icons and one settings label, each created once with
 * the object and then shared by every caller.
 */
package com.zenmerex.app.ui.games

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.zenmerex.app.ui.AppText

internal object `ComposableSingletons$GameHomePageKt` {
    /**
     * A null content description marks the icon as decorative for accessibility.
     */
    internal val `lambda$1394932350`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.MenuBook, null)
    }

    internal val `lambda$1114834994`: @Composable () -> Unit = {
        AppText("Настройки игр")
    }

    internal val `lambda$1474831285`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Settings, null)
    }
}
