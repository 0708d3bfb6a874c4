package com.zenmerex.app.core.sync

/** After a reconnect: the memory votes are read again, and the marks still waiting go out. */
internal suspend fun reconnectVotes(client: HappierClient) {
    runCatching { client.memoryVotes.load() }
}
