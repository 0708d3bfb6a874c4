package com.zenmerex.app.core.people

/** Nothing is deleted for good by this client; reaching for it is an error. */
private class ChangesNotDeletedForGood : suspend (String, String) -> List<MessageChanges.Change> {
    /**
     * Never returns a list; every call throws UnsupportedOperationException, whatever the
     * arguments.
     */
    override suspend fun invoke(first: String, second: String): List<MessageChanges.Change> =
        throw UnsupportedOperationException("nothing is deleted for good here")
}
