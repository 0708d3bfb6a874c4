package com.zenmerex.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zenmerex.app.ui.shell.ChatTabs
import java.awt.Point

/**
 * One open chat window's model. Its key never changes, so retargeting the window is a
 * [tabs] swap rather than a reopen.
 */
class ChatWindowModel(
    /** Stable identity for this window's lifetime. */
    val key: Int,
    tabs: ChatTabs,
    /** Requested spawn point, or null. */
    val at: Point? = null,
) {
    /** The conversations this window shows. Replacing it is the retarget. */
    var tabs: ChatTabs by mutableStateOf(tabs)

    /** Bumped when an already-open window must come forward. */
    var raise by mutableIntStateOf(0)

    /** When this window last had focus (wall-clock ms; 0 until first activation). */
    @Volatile
    var activeAt: Long = 0L

    /** True when this window shows [chat] in any of its panes. */
    fun shows(chat: String): Boolean = tabs.tabs.any { tab ->
        tab.panes.leaves.any { leaf -> leaf.chat == chat }
    }
}
