package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.zenmerex.app.ui.AppText

/** Button labels shared by the peer hold views. */
object `ComposableSingletons$PeerHoldViewsKt` {

    /**
     * Each label is a RowScope lambda, so it can fill Row-scoped slots such as button content.
     */
    internal val `lambda$-1385949533`: @Composable RowScope.() -> Unit =
        { AppText(text = "Открыть чат отправителя") }

    internal val `lambda$1147771481`: @Composable RowScope.() -> Unit =
        { AppText(text = "Сверну\u0442ь") }

    internal val `lambda$826876820`: @Composable RowScope.() -> Unit =
        { AppText(text = "Показать полностью") }

    /**
     * The error color marks rejecting as the destructive choice of the pair.
     */
    internal val `lambda$479422283`: @Composable RowScope.() -> Unit =
        { AppText(text = "Отклонить", color = MaterialTheme.colorScheme.error) }

    internal val `lambda$-1766819390`: @Composable RowScope.() -> Unit =
        { AppText(text = "Принять и доверять этому отправителю") }
}
