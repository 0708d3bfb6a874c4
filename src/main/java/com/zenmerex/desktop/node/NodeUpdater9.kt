/*
 * Supplies a suspending lambda whose every call returns an empty list of strings.
 */
package com.zenmerex.desktop.node

internal val emptyStrings = suspend { emptyList<String>() }
