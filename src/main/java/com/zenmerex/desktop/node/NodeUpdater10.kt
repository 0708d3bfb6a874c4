/*
 * Supplies a suspending lambda whose every call yields a null Long.
 */
package com.zenmerex.desktop.node

internal val nullLong = suspend { null as Long? }
