/*
 * Supplies a suspending lambda whose every call yields a null Boolean.
 */
package com.zenmerex.desktop.node

internal val nullBoolean = suspend { null as Boolean? }
