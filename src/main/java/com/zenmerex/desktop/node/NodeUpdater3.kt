/*
 * Exposes System.currentTimeMillis as a function value returning wall-clock epoch milliseconds.
 */
package com.zenmerex.desktop.node

internal val clock = System::currentTimeMillis
