package com.zenmerex.app.core.people

/**
 * Nothing is brought back by this client; reaching for it is an error.
 */
private class ChangesNotBroughtBack : suspend (String, String) -> List<MessageChanges.Change> {
    /**
     * Never returns; every call throws, whichever two strings are passed.
     */
    override suspend fun invoke(first: String, second: String): List<MessageChanges.Change> =
        throw UnsupportedOperationException("nothing is brought back here")
}
