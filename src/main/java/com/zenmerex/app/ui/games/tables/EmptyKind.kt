/*
 * Declares a file-private enum of four kinds with no members.
 */
package com.zenmerex.app.ui.games.tables

private enum class EmptyKind { Call, Picked, Link, Free }
