/*
 * Access-ordered LinkedHashMap base whose subclasses pick the eviction rule through
 * removeEldestEntry.
 */
package com.zenmerex.app.platform

abstract class LruMap<K, V> constructor(initialCapacity: Int) :
    LinkedHashMap<K, V>(initialCapacity, 0.75f, /* accessOrder = */ true) {
    protected abstract override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>?): Boolean
}
