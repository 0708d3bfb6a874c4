package com.zenmerex.app.core.kv

/** One key mutation with its value and version. */
data class KvMutation(val key: String, val value: String?, val version: Long)
