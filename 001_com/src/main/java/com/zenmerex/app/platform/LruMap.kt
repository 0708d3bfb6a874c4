package com.zenmerex.app.platform

/**
 * With access order on, each get moves the entry to the end, so the eldest entry is the least
 * recently used.
 */
actual abstract class LruMap<K, V> actual constructor(initialCapacity: Int) :
    LinkedHashMap<K, V>(initialCapacity, 0.75f, /* accessOrder = */ true) {
    protected actual abstract override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>?): Boolean
}
