package com.zenmerex.app.core.kv

/**
 * Result of [AccountKv.mutate]: new versions on success, or the current rows on conflict.
 */
sealed interface KvWrite {
    /**
     * New version for each written key.
     */
    data class Written(val versions: Map<String, Long>) : KvWrite
    /**
     * Rows as they stand now, for re-merging.
     */
    data class Conflict(val current: List<KvRow>) : KvWrite
}
