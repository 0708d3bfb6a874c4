/*
 * Keeps fixed Russian labels as reusable composable lambdas, each passing its text to AppText.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.zenmerex.app.ui.AppText

/**
 * Shared composable lambdas for the plan confirmation buttons and field.
 */
object ComposableSingletonsChatExtras {
    /**
     * Takes no receiver, so it fits a slot that expects a plain composable, such as a field
     * placeholder.
     */
    internal val lambda1338560778: @Composable () -> Unit = {
        AppText("Что изменить в плане…")
    }

    /**
     * The RowScope receiver matches a row-shaped slot such as a button's content; the three
     * answers differ only in their text.
     */
    internal val lambda377087836: @Composable RowScope.() -> Unit = {
        AppText("Да, но спрашивать правки")
    }

    internal val lambda521910394: @Composable RowScope.() -> Unit = {
        AppText("Да, с автоматическими правками")
    }

    internal val lambda1964287239: @Composable RowScope.() -> Unit = {
        AppText("Нет, продолжить планирование")
    }
}
