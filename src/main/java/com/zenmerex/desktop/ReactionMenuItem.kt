package com.zenmerex.desktop

import androidx.compose.foundation.ContextMenuItem
import com.zenmerex.app.ui.chat.ReactionPick

/** The reactions of a message's context menu: the menu draws [pick] as its emoji row, not as a line. */
class ReactionMenuItem(val pick: ReactionPick) : ContextMenuItem("Реакция", {})
