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
import com.zenmerex.app.ui.games.TypingDots
import androidx.compose.material.icons.automirrored.outlined.ScreenShare
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Tune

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
    internal object TalkScreenKt {
        internal val iconExpandMore: @Composable () -> Unit = @androidx.compose.runtime.Composable {
            androidx.compose.material3.Icon(androidx.compose.material.icons.Icons.Outlined.ExpandMore, "Свернуть разговор")
        }
        internal val iconTune: @Composable () -> Unit = @androidx.compose.runtime.Composable {
            androidx.compose.material3.Icon(androidx.compose.material.icons.Icons.Outlined.Tune, "Настройки разговора")
        }
        internal val iconClose: @Composable () -> Unit = @androidx.compose.runtime.Composable {
            androidx.compose.material3.Icon(androidx.compose.material.icons.Icons.Outlined.Close, "Закончить разговор")
        }
        internal val hiddenScreenText: @Composable () -> Unit = @androidx.compose.runtime.Composable {
            AppText("Ассистент видит экран · Скрыть")
        }
        internal val screenShareIcon: @Composable () -> Unit = @androidx.compose.runtime.Composable {
            // A null content description marks the icon as decorative, so accessibility services
            // skip it.
            androidx.compose.material3.Icon(androidx.compose.material.icons.Icons.AutoMirrored.Outlined.ScreenShare, null, androidx.compose.ui.Modifier.size(18.dp))
        }
        /**
         * The RowScope receiver matches the content slot type of Material3 buttons, so this can be
         * passed directly as button content.
         */
        internal val closeTextButtonText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = @androidx.compose.runtime.Composable {
            AppText("Закрыть")
        }
        internal val closeButtonText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = @androidx.compose.runtime.Composable {
            AppText("Закрыть")
        }
    }
    internal object VoiceViewsKt {
        /**
         * Emits no UI.
         */
        internal val emptyLambda1510206213: @Composable () -> Unit = @androidx.compose.runtime.Composable {
        }
        internal val emptyLambda2107717384: @Composable () -> Unit = @androidx.compose.runtime.Composable {
        }
        internal val variantNumberText: @Composable () -> Unit = @androidx.compose.runtime.Composable {
            AppText("Номер варианта")
        }
        internal val checkPhraseText: @Composable () -> Unit = @androidx.compose.runtime.Composable {
            AppText("Фраза для проверки")
        }
    }
}
