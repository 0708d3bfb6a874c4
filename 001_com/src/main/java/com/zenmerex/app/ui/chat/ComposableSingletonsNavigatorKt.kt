package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.AppText

// Shared, state-free composable content used by the chat navigator.
object `ComposableSingletons$NavigatorKt` {
    /**
     * No receiver, so this fits any plain composable slot.
     */
    internal val `lambda$806240338`: @Composable () -> Unit = {
        AppText("Найти в этом чате")
    }

    internal val `lambda$_573544975`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Search, contentDescription = null)
    }

    /**
     * The RowScope receiver limits this content to row-scoped slots such as button bodies.
     */
    internal val `lambda$1869197409`: @Composable RowScope.() -> Unit = {
        AppText("Повторить")
    }

    internal val `lambda$_992347496`: @Composable RowScope.() -> Unit = {
        AppText("Искать дальше")
    }

    /**
     * Icon is 18.dp with a 6.dp gap before the label; contentDescription is null because the label
     * text beside it names the action.
     */
    internal val `lambda$_260320453`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Share, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        AppText("Поделиться")
    }

    /**
     * Same size and gap as the share content, so the two buttons line up.
     */
    internal val `lambda$47923808`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Save, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        AppText("Файл")
    }

    internal val `lambda$495679767`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.ContentCopy, contentDescription = null, modifier = Modifier.size(18.dp))
    }
}
