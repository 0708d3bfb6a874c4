/*
 * Pairs a chosen entry with the identity it was picked for and how long it should show.
 */
package com.zenmerex.desktop

data class FloatingLocalHint(
    val identity: FloatingCloudIdentity,
    val entry: FloatingCloudEntry,
    val seconds: Int,
) {
    /**
     * For example, now 1000 with seconds 5 gives 6000.
     */
    fun until(now: Long) = now + seconds * 1000L

    fun valid(
        now: Long,
        until: Long,
        collection: FloatingCloudCollection,
    ) =
        now < until &&
            collection.config.enabled &&
            (collection.config.theme == null || entry.theme == collection.config.theme) &&
            collection.entries.contains(entry)
}
