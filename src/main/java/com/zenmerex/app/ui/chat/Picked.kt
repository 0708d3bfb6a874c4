/*
 * Holds a picked session id and title, plus an optional People.Member and Assistants.Assistant.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.people.People

class Picked(
    val sessionId: String,
    val title: String,
    val person: People.Member?,
    val assistant: Assistants.Assistant?,
)
