package com.zenmerex.app.ui.chat

import kotlin.Triple

/** Setup of the pick panel: what it lists, how much can be picked, and what happens with the pick. */
class ForwardPick(
    val title: String,
    val action: String,
    /** Which groups of targets are listed. */
    val groups: Set<Int> = setOf(0, 1),
    /** Upper bound on how many targets can be picked. */
    val max: Int = Int.MAX_VALUE,
    /** An informational line in the panel. */
    val note: String? = null,
    val link: Triple<String, String, () -> Unit>? = null,
    /** Recently used targets. */
    val recent: List<String> = emptyList(),
    val onPick: (List<Picked>) -> Unit,
)
