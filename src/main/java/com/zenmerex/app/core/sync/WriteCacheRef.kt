package com.zenmerex.app.core.sync

import kotlinx.serialization.json.JsonElement

/** The write-side cache callback, bound to one [HappierClient]. */
internal class WriteCacheRef(private val client: HappierClient) {
    /**
     * The Boolean from writeCache is returned unchanged to the caller.
     */
    operator fun invoke(id: String, data: JsonElement): Boolean = client.writeCache(id, data)
}
