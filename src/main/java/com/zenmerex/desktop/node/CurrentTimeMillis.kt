/*
 * Exposes System.currentTimeMillis as a singleton object callable wherever a () -> Long is
 * expected.
 */
package com.zenmerex.desktop.node

internal object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
