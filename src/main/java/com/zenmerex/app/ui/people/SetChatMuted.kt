package com.zenmerex.app.ui.people

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.notify.NotifyPolicy

// Toggles the chat's mute in the account's notification settings: a muted
// chat is cleared, an unmuted one gets Mute. Failures go to onError.
internal suspend fun setChatMuted(
    client: HappierClient,
    s: SessionInfo,
    muted: Boolean,
    onError: (String) -> Unit,
) {
    runCatching {
        // muted is the current state: true removes this chat's entry (unmute), false stores Mute.
        // Other settings pass through unchanged.
        client.updateAccountSettings { st ->
            NotifyPolicy.into(st, NotifyPolicy.of(st).withChat(s.id, if (muted) null else NotifyPolicy.Chat.Mute))
        }
    }.onFailure { onError(ErrorText.of(it, "Не получилось")) }
}
