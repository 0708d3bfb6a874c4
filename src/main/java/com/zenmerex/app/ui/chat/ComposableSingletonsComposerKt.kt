package com.zenmerex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.HourglassTop
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.zenmerex.app.ui.AppText

// Cached composable lambdas shared by the chat composer.
@Suppress("ktlint:standard:property-naming")
internal object `ComposableSingletons$ComposerKt` {
    // <editor-fold desc="Composable lambdas">
    internal val `lambda$_416653395`: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Outlined.Image,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
        }

    /**
     * This icon carries a description, so accessibility services announce it, unlike the
     * decorative icons here.
     */
    internal val `lambda$_552375212`: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Outlined.Close,
                contentDescription = "Закрыть",
            )
        }

    /**
     * A 36dp circle filled with the error color. The 20dp icon inside is centered, leaving an 8dp
     * ring on each side.
     */
    internal val `lambda$_1657240169`: @Composable () -> Unit =
        {
            Box(
                modifier =
                    Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.error),
                contentAlignment = Alignment.Center,
            ) {
                // The onError tint keeps the stop glyph readable on the error-colored circle, and
                // the description is what screen readers announce for this icon.
                Icon(
                    imageVector = Icons.Outlined.Stop,
                    contentDescription = "Остановить агента",
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.onError,
                )
            }
        }

    /**
     * A null description makes accessibility services skip this icon.
     */
    internal val `lambda$_1184436517`: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Outlined.Schedule,
                contentDescription = null,
            )
        }

    internal val `lambda$376090422`: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Outlined.HourglassTop,
                contentDescription = null,
            )
        }

    /**
     * The RowScope receiver lets this run only as Row content, such as a button's slot. The 4dp
     * spacer separates the icon from the label.
     */
    internal val `lambda$_1121584966`: @Composable RowScope.() -> Unit =
        {
            Icon(
                imageVector = Icons.Outlined.Stop,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
            )
            Spacer(modifier = Modifier.width(4.dp))
            AppText("Стоп")
        }
    // </editor-fold>
}
