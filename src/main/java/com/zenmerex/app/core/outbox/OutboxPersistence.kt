package com.zenmerex.app.core.outbox

/**
 * A single string slot the store round-trips.
 */
interface OutboxPersistence {
    /** The JSON string last [save]d, or `null` if nothing is stored. */
    fun load(): String?

    /** Persist [json]. */
    fun save(json: String?)

    /**
     * Persist the outbox state [json] after the exact [draftKeys] were accepted as sends.
     * Delegates to [save] by default.
     */
    fun acceptDraft(json: String?, draftKeys: List<String>) = save(json)
}
