/*
 * Holds the emoji keyboard's fixed Compose content as lambdas stored in fields of one singleton
 * object, so each lambda is built once and reused on every recomposition rather than recreated.
 * They capture no state, so callers can pass them straight to slot parameters.
 */
package com.zenmerex.app.ui.emoji

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.Backspace
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Composable lambdas shared by the emoji keyboard.
 */
internal object ComposableSingletonsEmojiKeyboard {

    /**
     * Box content that draws nothing, usable where a slot is required but should stay empty.
     */
    val lambda659244688: @Composable BoxScope.() -> Unit = {}

    val lambda753005155: @Composable () -> Unit = {
        Icon(Icons.Outlined.Close, contentDescription = "Закрыть эмодзи")
    }

    /**
     * The centred Box keeps the 22dp icon in the middle of whatever larger space the caller gives
     * this slot.
     */
    val lambda360604411: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                Icons.AutoMirrored.Outlined.Backspace,
                contentDescription = "Стереть",
                modifier = Modifier.size(22.dp),
            )
        }
    }

    /**
     * Sized 22dp to match the backspace icon.
     */
    val lambda1725814327: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = "Закрыть поиск",
            modifier = Modifier.size(22.dp),
        )
    }
}
