package com.zenmerex.app.ui.chat

import androidx.compose.runtime.Composable
import com.zenmerex.app.core.model.Reaction

/** Reactions for a message leaf: the [list] shown and the optional
 *  reaction [pick]. */
class MessageReactions(
    val list: List<Reaction>,
    val pick: ReactionPick?,
    /** The agent's display name. */
    val agentName: String,
    val who: Boolean = false,
    /** Whether the given emoji just landed, read during composition. */
    val fresh: @Composable (String) -> Boolean,
)
