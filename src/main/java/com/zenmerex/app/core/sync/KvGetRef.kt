package com.zenmerex.app.core.sync

/** A bound reference to [HappierClient.kvGet]. */
internal class KvGetRef(private val client: HappierClient) {
    /**
     * Forwards unchanged, so the pair's shape and meaning follow kvGet exactly.
     */
    suspend operator fun invoke(key: String): Pair<String?, Long> = client.kvGet(key)
}
