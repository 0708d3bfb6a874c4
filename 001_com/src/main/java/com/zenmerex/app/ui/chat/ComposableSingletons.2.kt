package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.automirrored.outlined.ScreenShare
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.zenmerex.app.ui.AppText

/**
 * Each lambda is created once and shared, so callers pass the same instance on every recomposition
 * and Compose can treat that parameter as unchanged.
 */
internal object ComposableSingletons {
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
