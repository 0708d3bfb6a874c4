package com.zenmerex.app.core.sync

import kotlinx.serialization.json.JsonElement

/** The read-side cache callback, bound to one [HappierClient]. */
internal class ReadCacheRef(private val client: HappierClient) {
    /**
     * A null from readCache passes through unchanged to the caller.
     */
    operator fun invoke(id: String): JsonElement? = client.readCache(id)
}
