package com.zenmerex.desktop

import androidx.compose.runtime.State
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.People
import com.zenmerex.app.ui.shell.paneTitle
import kotlinx.serialization.json.JsonObject

/** Names a chat for the window's tab strip. */
internal fun chatTitleStripLabel(
    sessions: State<Map<String, SessionInfo>>,
    assistantSettings: State<JsonObject?>,
    me: State<People.Profile?>,
    peerNames: State<Map<String, String>>,
): (String) -> String = { chat ->
    paneTitle(chat, sessions.value, assistantSettings.value, me.value?.id, peerNames.value)
}
