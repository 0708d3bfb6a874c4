/*
 * Holds one shared composable lambda that shows the #RRGGBB colour input label through AppText.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.runtime.Composable
import com.zenmerex.app.ui.AppText

internal object ThemeColorsSingletons {
    val colorHexLabel: @Composable () -> Unit = { AppText("Цвет, #RRGGBB") }
}
