package com.zenmerex.desktop

import com.zenmerex.app.core.outbox.OutboxPersistence

/**
 * In-memory outbox persistence for previews: the saved queue lives only
 * as long as this instance.
 */
class FloatingAssistantPreviewDataSenderPersistence : OutboxPersistence {
    /**
     * The queue starts as null, so load() returns null until the first save.
     */
    private var saved: String? = null
    override fun load(): String? = saved
    override fun save(json: String?) {
        saved = json
    }
}
