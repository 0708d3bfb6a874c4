/*
 * Loads and saves the outbox as one nullable JSON string.
 */
package com.zenmerex.app.core.outbox

interface OutboxPersistence {
    fun load(): String?
    fun save(json: String?)
}
