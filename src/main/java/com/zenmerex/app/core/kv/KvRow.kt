package com.zenmerex.app.core.kv

/**
 * One stored row: its key, value and version.
 */
data class KvRow(val key: String, val value: String, val version: Long)
