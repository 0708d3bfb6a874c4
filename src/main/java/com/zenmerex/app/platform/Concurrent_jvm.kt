/*
 * JVM locking helpers that run a block while holding a monitor, or wrap a collection so each call
 * synchronizes.
 */
package com.zenmerex.app.platform

import java.util.Collections

internal fun <T> synchronized_(lock: Any, block: () -> T): T =
    synchronized(lock, block)

internal fun <E> synchronizedList(list: MutableList<E>): MutableList<E> =
    Collections.synchronizedList(list)

internal fun <E> synchronizedSet(set: Set<E>): Set<E> =
    Collections.synchronizedSet(set)
