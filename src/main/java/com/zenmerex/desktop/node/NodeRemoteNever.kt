/*
 * Supplies a suspending string predicate that answers false for every input.
 */
package com.zenmerex.desktop.node

internal val nodeRemoteNever: suspend (String) -> Boolean = { false }
