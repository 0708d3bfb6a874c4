package com.zenmerex.app.core.sync

/** A bound reference to [HappierClient.kvSet] with an expected version. */
internal class KvSetRef(private val client: HappierClient) {
    /**
     * expectedVersion is passed through as given; any mismatch handling belongs to kvSet.
     */
    suspend operator fun invoke(key: String, valueB64: String, expectedVersion: Long): Long =
        client.kvSet(key, valueB64, expectedVersion)
}
