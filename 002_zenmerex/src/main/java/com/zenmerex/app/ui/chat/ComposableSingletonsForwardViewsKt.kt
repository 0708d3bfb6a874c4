package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Forward
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.AppText

// Кэш стабильных @Composable-лямбд для слотов ForwardViews.kt.
object `ComposableSingletons$ForwardViewsKt` {
    // Пустой слот.
    internal val `lambda$-518619810`: @Composable () -> Unit = {}

    /**
     * The null contentDescription makes accessibility services skip this icon, so it must not be
     * the only thing conveying its meaning.
     */
    internal val `lambda$824922920`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Search, contentDescription = null)
    }

    /**
     * Fixed Russian text held in a shared lambda, so it is created once rather than on every
     * recomposition.
     */
    internal val `lambda$1934783922`: @Composable () -> Unit = {
        AppText("Комментарий (необязательно)")
    }

    /**
     * Unlike the decorative icons, this one carries a description so screen readers announce the
     * cancel action.
     */
    internal val `lambda$-1403016856`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Close, contentDescription = "Отменить выбор")
    }

    /**
     * Labelled so screen readers announce the copy action.
     */
    internal val `lambda$-968516207`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.ContentCopy, contentDescription = "Копировать")
    }

    // Содержимое кнопки: иконка, отступ и подпись.
    internal val `lambda$372574965`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.Forward,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(8.dp))
        AppText("Переслать")
    }
}
