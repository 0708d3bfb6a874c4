package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.zenmerex.app.ui.AppText

/**
 * Each lambda is created once here, so callers pass the same instance on every recomposition
 * instead of building a new one each time.
 */
object ComposableSingletons {
    internal val pauseText: @Composable RowScope.() -> Unit = { AppText("Пауза") }
    internal val continueText: @Composable RowScope.() -> Unit = { AppText("Продолжить") }
    internal val editText: @Composable RowScope.() -> Unit = { AppText("Изменить") }
    internal val nowText: @Composable RowScope.() -> Unit = { AppText("Сейчас") }
    /**
     * Same label as editText but a separate instance, so changing one of editText, editText2 or
     * editText3 leaves the other two unchanged.
     */
    internal val editText2: @Composable RowScope.() -> Unit = { AppText("Изменить") }
    internal val retryText: @Composable RowScope.() -> Unit = { AppText("Повторить") }
    internal val editText3: @Composable RowScope.() -> Unit = { AppText("Изменить") }
    internal val typingDotsPadded: @Composable () -> Unit = {
        TypingDots(Modifier.padding(top = 4.dp))
    }
    internal val typingDotsPadded2: @Composable () -> Unit = {
        TypingDots(Modifier.padding(top = 4.dp))
    }
    /**
     * Accepts a Color, ignores it and draws nothing.
     */
    internal val tintContent: @Composable (Color) -> Unit = { _ -> }
    internal val emptyRowContent: @Composable RowScope.() -> Unit = {}
    /**
     * The icon has no contentDescription, so the text label is the only part accessibility
     * services can read.
     */
    internal val copyButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Outlined.ContentCopy,
            contentDescription = null,
            Modifier.size(16.dp)
        )
        Spacer(Modifier.width(4.dp))
        AppText("Копировать")
    }
    internal val resendText: @Composable RowScope.() -> Unit = { AppText("Отправить заново") }
    internal val hideText: @Composable RowScope.() -> Unit = { AppText("Скрыть") }
    internal val resendAgainText: @Composable RowScope.() -> Unit = { AppText("Отправить снова") }
    internal val deleteText: @Composable RowScope.() -> Unit = { AppText("Удалить") }
}
