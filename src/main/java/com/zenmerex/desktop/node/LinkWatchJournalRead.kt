/*
 * Reads the link-watch.json journal under the node's root, which may yield null.
 */
package com.zenmerex.desktop.node

import java.io.File

fun readLinkWatchJournal(node: NodeHost): NodeLinkWatch.Journal? =
    NodeLinkWatch.readJournal(File(node.root, "link-watch.json"))
