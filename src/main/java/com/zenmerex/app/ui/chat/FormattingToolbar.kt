package com.zenmerex.app.ui.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.TextToolbar
import androidx.compose.ui.platform.TextToolbarStatus

/**
 * A text toolbar that draws nothing itself: it only keeps the requested menu
 * in observable state, so the chat can render it wherever it wants.
 */
class FormattingToolbar : TextToolbar {
    /**
     * Compose state, so the chat recomposes when the menu appears or goes away.
     */
    var menu by mutableStateOf<Menu?>(null)

    class Menu(
        val rect: Rect,
        val copy: (() -> Unit)?,
        val paste: (() -> Unit)?,
        val cut: (() -> Unit)?,
        val selectAll: (() -> Unit)?,
    )

    override fun showMenu(
        rect: Rect,
        onCopyRequested: (() -> Unit)?,
        onPasteRequested: (() -> Unit)?,
        onCutRequested: (() -> Unit)?,
        onSelectAllRequested: (() -> Unit)?,
    ) {
        // Replaces any menu already shown; a null callback means that action is not offered.
        menu = Menu(rect, onCopyRequested, onPasteRequested, onCutRequested, onSelectAllRequested)
    }

    override fun hide() {
        menu = null
    }

    /**
     * Derived from menu alone, so it can never disagree with it.
     */
    override val status: TextToolbarStatus
        get() =
            if (menu !=
                null
            ) {
                TextToolbarStatus.Shown
            } else {
                TextToolbarStatus.Hidden
            }
}
