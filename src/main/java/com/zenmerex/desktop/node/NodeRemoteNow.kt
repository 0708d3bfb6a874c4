/*
 * Supplies the current wall-clock time in milliseconds since the epoch.
 */
package com.zenmerex.desktop.node

internal val nodeRemoteNow: () -> Long = { System.currentTimeMillis() }
