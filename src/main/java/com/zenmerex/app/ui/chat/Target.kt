package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.People

/**
 * A chosen conversation destination: a [session] with its [assistant], or a [person].
 * [id] defaults to the session's id. [online] tells whether the target is reachable;
 * [seenShort] is an optional short seen label.
 */
internal class Target(
    val session: SessionInfo?,
    val title: String,
    val subtitle: String,
    val assistant: Assistants.Assistant?,
    /** The person this target stands for, if any. */
    val person: People.Member? = null,
    val id: String = session!!.id,
    /** An optional recipient location for this target. */
    val location: NewRecipient? = null,
    val online: Boolean = false,
    val seenShort: String? = null,
)
