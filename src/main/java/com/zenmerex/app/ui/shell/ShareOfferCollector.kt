package com.zenmerex.app.ui.shell

import com.zenmerex.app.ui.chat.AttachmentSource
import java.util.UUID
import kotlinx.coroutines.flow.FlowCollector

/** Offers each incoming attachment to the inbox as its own share, under a
 *  fresh id and with empty text. */
internal class ShareOfferCollector(private val inbox: ShellInbox) : FlowCollector<AttachmentSource> {
    override suspend fun emit(value: AttachmentSource) {
        // Each emission gets its own random id, so attachments are offered as separate shares.
        inbox.offerShare(UUID.randomUUID().toString(), "", listOf(value))
    }
}
