/*
 * Supplies a suspending string handler that ignores its argument and does nothing.
 */
package com.zenmerex.desktop.node

internal val nodeRemoteIgnore: suspend (String) -> Unit = {}
