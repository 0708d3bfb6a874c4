package com.zenmerex.app.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SelectAll
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.zenmerex.app.ui.AppText

/** Label and icon of the "select text" menu entry. */
object `ComposableSingletons$PhoneMessageMenuKt` {

    internal val `lambda$-236575759`: @Composable () -> Unit =
        { AppText(text = "Выделить текст", maxLines = 1) }

    /**
     * A null description keeps the icon out of accessibility output, which then relies on the text
     * label.
     */
    internal val `lambda$555486836`: @Composable () -> Unit =
        { Icon(imageVector = Icons.Outlined.SelectAll, contentDescription = null) }
}
