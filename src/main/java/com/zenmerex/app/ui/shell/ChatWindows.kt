package com.zenmerex.app.ui.shell

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmerex.app.platform.onMiddleClick
import com.zenmerex.app.ui.DropdownMenuItem

/** Opens a chat in a separate window. null until the host provides it. */
val LocalOpenChatWindow = staticCompositionLocalOf<((String) -> Unit)?> { null }

/** Tells whether the window is on screen. null until the host provides it. */
val LocalWindowOnScreen = staticCompositionLocalOf<(() -> Boolean)?> { null }

/**
 * Opens a chat in a new tab of this window, as `(chat, flag)`. null where tabs are
 * unavailable; the tab controls then do nothing.
 */
val LocalOpenChatTab = staticCompositionLocalOf<((String, Boolean) -> Unit)?> { null }

/** "Open in a new tab" menu item; hidden when tabs are unavailable. */
@Composable
fun OpenInTabItem(chat: String, onDone: () -> Unit) {
    // Returns before emitting anything, so no item is shown when tabs are unavailable.
    val open = LocalOpenChatTab.current ?: return
    // onDone runs before the tab opens. The flag passed here is true, while middle-click passes
    // false.
    DropdownMenuItem(
        text = { Text("Open in a new tab") },
        leadingIcon = { Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(20.dp)) },
        onClick = { onDone(); open(chat, true) },
    )
}

/**
 * Middle-click a chat link to open it in a new tab. A no-op where tabs are
 * unavailable.
 */
@Composable
fun Modifier.middleClickOpensTab(chat: String): Modifier {
    // Returns the receiver unchanged, so no middle-click handler is attached when tabs are
    // unavailable.
    val open = LocalOpenChatTab.current ?: return this
    return onMiddleClick { open(chat, false) }
}

/** Summons a helper for a chat. null until the host provides it. */
val LocalSummonHelper = staticCompositionLocalOf<((String) -> Unit)?> { null }
