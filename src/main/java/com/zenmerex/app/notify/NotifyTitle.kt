package com.zenmerex.app.notify

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.People
import kotlinx.serialization.json.JsonObject

/**
 * What to call a session in a notification: an assistant chat shows its name ([Assistants.nameOf]),
 * a people chat its chat name ([People.chatName]); everything else is its own title.
 */
fun notifyTitle(s: SessionInfo, settings: JsonObject?, myId: String?, names: Map<String, String>): String =
    if (Assistants.isAssistant(s)) Assistants.nameOf(settings, s)
    else if (People.isChat(s)) People.chatName(s, myId, names)
    else s.title
