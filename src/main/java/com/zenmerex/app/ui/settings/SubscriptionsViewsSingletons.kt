/*
 * Holds one shared composable lambda, created once, that shows a fixed label through AppText.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.runtime.Composable
import com.zenmerex.app.ui.AppText

internal object SubscriptionsViewsSingletons {
    val allLabel: @Composable () -> Unit = { AppText("Все") }
}
