/*
 * Holds a reaction list, an agent name and an open callback, carried as ReactionPick's optional
 * reactors.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.Reaction

class ReactorsLine(
    val list: List<Reaction>,
    val agentName: String,
    val onOpen: () -> Unit,
)
