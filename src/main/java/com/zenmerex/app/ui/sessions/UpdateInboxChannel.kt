package com.zenmerex.app.ui.sessions

import com.zenmerex.app.core.inbox.InboxChannel
import com.zenmerex.app.core.sync.HappierClient

/**
 * Обновляет настройки счёта через [InboxChannel.into] со значением `false`.
 */
internal suspend fun updateInboxChannel(client: HappierClient) {
    // The new settings are computed from the current raw value passed in.
    client.updateAccountSettings { raw -> InboxChannel.into(raw, false) }
}
