/*
 * Returns the given flag unchanged from a suspending function.
 */
package com.zenmerex.app.ui.chat

private suspend fun olderTopFlag(flag: Boolean) = flag
