package com.zenmerex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.rounded.Square
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/**
 * <b>Домен:</b> чат UI (диктовка).
 *
 * Общие composable-лямбды пузыря диктовки: иконки «вернуться в чат»,
 * «остановить запись» и кнопка «отправить».
 */
@Suppress("SpellCheckingInspection")
internal object `ComposableSingletons$DictationBubbleKt` {
    /**
     * Nothing here captures state, so one shared instance serves every call site, and tracked =
     * false skips recomposition tracking.
     */
    internal val `lambda$2023937388` =
        composableLambdaInstance(
            key = 2023937388,
            tracked = false,
        ) @Composable {
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.Chat,
                contentDescription = "Вернуться в чат",
            )
        }

    internal val `lambda$-585065405` =
        composableLambdaInstance(
            key = -585065405,
            tracked = false,
        ) @Composable {
            // At 18dp this is smaller than the default 24dp icon size.
            Icon(
                imageVector = Icons.Rounded.Square,
                contentDescription = "Остановить запись",
                modifier = Modifier.size(18.dp),
            )
        }

    internal val `lambda$-1870331028` =
        composableLambdaInstance(
            key = -1870331028,
            tracked = false,
        ) @Composable {
            // Clip comes before background so the fill is painted as a 32dp circle; reversing them
            // paints a square.
            Box(
                modifier =
                    Modifier
                        .size(32.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.primary),
                contentAlignment = Alignment.Center,
            ) {
                // The onPrimary tint keeps the arrow readable on the primary fill, and 20dp inside
                // 32dp leaves a 6dp margin on each side.
                Icon(
                    imageVector = Icons.Outlined.ArrowUpward,
                    contentDescription = "Отправить",
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.onPrimary,
                )
            }
        }
}
