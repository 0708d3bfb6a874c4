/*
 * Reports whether the node service is installed, by asking NodeServiceTask.
 */
package com.zenmerex.desktop.node

fun nodeServiceInstalledQuery(): Boolean = NodeServiceTask.installed()
