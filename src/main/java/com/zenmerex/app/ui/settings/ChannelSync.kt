package com.zenmerex.app.ui.settings

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.inbox.InboxChannel
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

/** Coroutine body launched by [ChannelRow]: saves the inbox-channel flag, reports a failure, then clears the pending value. */
suspend fun channelSync(
    client: HappierClient,
    on: Boolean,
    failed: MutableState<String?>,
    pending: MutableState<Boolean?>,
) {
    // A failure is stored in failed instead of being thrown, so this function still goes on to
    // clear pending.
    runCatching {
        client.updateAccountSettings { settings ->
            InboxChannel.into(settings, on)
        }
    }.onFailure { e ->
        failed.value = ErrorText.of(e, "нет связи с сервером")
    }
    pending.value = null
}
