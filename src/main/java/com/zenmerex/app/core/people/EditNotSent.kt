package com.zenmerex.app.core.people

/**
 * This client sends no edits; reaching for it is an error.
 */
private class EditNotSent : suspend (MessageChanges.Edit) -> MessageChanges.EditAnswer {
    /**
     * Every call throws, so no edit may be routed to this client.
     */
    override suspend fun invoke(edit: MessageChanges.Edit): MessageChanges.EditAnswer =
        throw UnsupportedOperationException("edits are not sent here")
}
