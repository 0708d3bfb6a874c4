/*
 * Holds fixed composable lambdas that each draw one text label, for button content or a plain text
 * slot. Because they live in a singleton object, each lambda is created once and the same instance
 * is passed on every use.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.zenmerex.app.ui.AppText

object ComposableSingletonsScheduleViews {
    /**
     * The RowScope receiver lets this lambda fill a row-scoped content slot, such as a button's
     * content.
     */
    internal val cancelButtonLambda1: @Composable (RowScope.() -> Unit) = @Composable {
        AppText("Отмена")
    }

    /**
     * Unlike the others, this lambda has no RowScope receiver, so it fits a plain composable slot.
     */
    internal val textLambda: @Composable (() -> Unit) = @Composable {
        AppText("Текст")
    }

    internal val selectButtonLambda1: @Composable (RowScope.() -> Unit) = @Composable {
        AppText("Выбрать")
    }

    internal val cancelButtonLambda2: @Composable (RowScope.() -> Unit) = @Composable {
        AppText("Отмена")
    }

    internal val selectButtonLambda2: @Composable (RowScope.() -> Unit) = @Composable {
        AppText("Выбрать")
    }

    internal val cancelButtonLambda3: @Composable (RowScope.() -> Unit) = @Composable {
        AppText("Отмена")
    }
}
