/*
 * Reports the administrator flag that NodeServiceTask holds.
 */
package com.zenmerex.desktop.node

fun administratorQuery(): Boolean = NodeServiceTask.isAdministrator
