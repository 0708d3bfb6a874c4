package com.zenmerex.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import com.zenmerex.app.ui.AppText

/** Composable contents shared by the report page. */
object `ComposableSingletons$ReportPageKt` {
    /**
     * The close icon uses the theme's onSurfaceVariant tint. The string is the content description
     * that accessibility services read.
     */
    internal val `lambda$1309107091`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Close, "Убрать", tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    /**
     * Sample text with a fixed ten-minute figure, shown as plain app text.
     */
    internal val `lambda$340586668`: @Composable () -> Unit = {
        AppText("Например: сообщение висит «в очереди» уже 10 минут")
    }
}
