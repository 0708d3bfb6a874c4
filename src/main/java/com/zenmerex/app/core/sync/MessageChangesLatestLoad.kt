/*
 * Loads the latest message changes for a session by delegating to loadLatest.
 */
package com.zenmerex.app.core.sync

suspend fun HappierClient.loadLatestMessageChanges(sessionId: String) {
    loadLatest(sessionId)
}
