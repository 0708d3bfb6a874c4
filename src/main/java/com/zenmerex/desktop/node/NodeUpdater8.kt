/*
 * Supplies a suspending lambda whose every call returns false, never true.
 */
package com.zenmerex.desktop.node

internal val alwaysFalse = suspend { false }
